/*
 * Tests the word list screen (Users) and the per-word settings screen (MainActivity) under
 * Robolectric by clicking through dialogs, toolbar items, context menus and list rows. The helpers
 * idle the main looper so that posted work, such as a dialog shown from onCreate, has run before
 * the test looks. The assertions pin down the "MyPref" layout: each word maps to its index, the
 * index plus "p" holds the word and the index plus "b" its enabled flag, and "count" holds the
 * number of words. Deleting a word moves every later index's keys down by one.
 */
package com.gardario.volumeontext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    /**
     * No test clears this store; Robolectric gives each test a fresh application, so the store
     * starts empty.
     */
    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Types into the shown dialog's field and presses OK.
    static void answer(String text) {
        // Lets a dialog posted by the activity appear before it is looked up.
        idle();
        // AlertDialog places a setView view inside the android.R.id.custom frame, so the EditText
        // is that frame's first child.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK handler posted, such as the list refresh.
        idle();
    }

    private static Users start() {
        // setup takes the activity through create, start and resume.
        Users users = Robolectric.buildActivity(Users.class).setup().get();
        idle();
        return users;
    }

    // The words that the list's rows show.
    private static String[] shown(Users users) {
        ListView list = (ListView) users.findViewById(R.id.Listview_Users);
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            // A null convertView makes the adapter inflate a new row; rows are plain TextViews
            // from simple_list_item_1.
            rows[i] = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
        }
        return rows;
    }

    // Long-presses a row and picks a context menu item by its title; returns the menu's titles.
    private static String longPress(Users users, int position, String choice) {
        ListView list = (ListView) users.findViewById(R.id.Listview_Users);
        // Robolectric shows the context menu as an AlertDialog, which the following lines read.
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        String titles = "";
        // Stays -1 when no title matches.
        int chosen = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String title = items.getAdapter().getItem(i).toString();
            titles += title + " ";
            if (title.equals(choice)) {
                chosen = i;
            }
        }
        items.performItemClick(null, chosen, chosen);
        idle();
        // The titles joined by spaces, for example "Delete Disable".
        return titles.trim();
    }

    @Test
    public void firstStartAsksForAWord() {
        Users users = start();
        // No word is stored, so the start dialog asks for one; "alpha" becomes index 0 and is
        // enabled.
        answer("alpha");
        assertArrayEquals(new String[] {"alpha"}, shown(users));
        assertEquals(0, pref.getInt("alpha", -1));
        assertTrue(pref.getBoolean("0b", false));
        ShadowAlertDialog.reset();
        // A second start finds a stored word and shows no dialog.
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyWordAddsNothing() {
        Users users = start();
        answer("");
        assertEquals(0, shown(users).length);
        // An empty answer leaves count at 0 and the list empty.
        assertEquals(0, pref.getInt("count", 0));
    }

    @Test
    public void actionBarItemAddsWordsInOrder() {
        Users users = start();
        answer("alpha");
        Toolbar toolbar = (Toolbar) users.findViewById(R.id.toolbar);
        assertEquals("New", toolbar.getMenu().findItem(R.id.action_newuser).getTitle().toString());
        // The "New" item opens the same dialog as the first start.
        toolbar.getMenu().performIdentifierAction(R.id.action_newuser, 0);
        idle();
        answer("beta");
        assertArrayEquals(new String[] {"alpha", "beta"}, shown(users));
        // The second word takes the next index, 1.
        assertEquals(1, pref.getInt("beta", -1));
    }

    @Test
    public void deleteShiftsTheFollowingWordsDown() {
        Users users = start();
        answer("alpha");
        users.newUser("beta");
        users.newUser("gamma");
        // Settings for beta (index 1) and gamma (index 2) that must follow their words down.
        pref.edit().putBoolean("1r", true).putInt("1d", 5).putLong("1l", 42).putBoolean("2y", true).commit();
        // Disabling index 2 is checked after the move as a false "1b".
        users.DisableUser(2);
        idle();
        // Deletes alpha, index 0, through the row's context menu.
        assertEquals("Delete Disable", longPress(users, 0, "Delete"));
        assertArrayEquals(new String[] {"beta", "gamma"}, shown(users));
        assertEquals(-1, pref.getInt("alpha", -1));
        assertEquals(0, pref.getInt("beta", -1));
        assertEquals(1, pref.getInt("gamma", -1));
        // Index 1's ring switch, delay and "l" value now sit under index 0, and gamma's y switch
        // and flag now sit under index 1.
        assertTrue(pref.getBoolean("0r", false));
        assertEquals(5, pref.getInt("0d", 0));
        assertEquals(42, pref.getLong("0l", 0));
        assertTrue(pref.getBoolean("1y", false));
        assertFalse(pref.getBoolean("1b", true));
        // The old last index leaves no word or flag behind, and count ends at 2.
        assertFalse(pref.contains("2p"));
        assertFalse(pref.contains("2b"));
        assertEquals(2, pref.getInt("count", 0));
    }

    @Test
    public void disableAndEnableSwapInTheMenu() {
        Users users = start();
        answer("alpha");
        // While the word is enabled the menu offers Disable; picking it clears "0b", and the next
        // long-press offers Enable instead.
        assertEquals("Delete Disable", longPress(users, 0, "Disable"));
        assertFalse(pref.getBoolean("0b", true));
        assertEquals("Delete Enable", longPress(users, 0, "Enable"));
        assertTrue(pref.getBoolean("0b", false));
    }

    @Test
    public void tapOpensTheWordsSettingsAndAsksForSms() {
        Users users = start();
        answer("alpha");
        users.newUser("beta");
        idle();
        // By this point the screen has requested RECEIVE_SMS.
        assertEquals(Manifest.permission.RECEIVE_SMS,
                shadowOf(users).getLastRequestedPermission().requestedPermissions[0]);
        ListView list = (ListView) users.findViewById(R.id.Listview_Users);
        // Tapping row 1 opens MainActivity for index 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(users).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("user", -1));
    }

    @Test
    public void settingsScreenStoresEachSwitchForItsWordOnly() {
        // Two words are written directly, with no Users screen involved.
        pref.edit().putInt("count", 2).putString("0p", "alpha").putString("1p", "beta").commit();
        // The switch keys in row order, rows 0 to 5.
        String[] keys = {"r", "me", "s", "q", "c", "y"};
        MainActivity settings = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("user", 1)).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.Listview_Users);
        for (int i = 0; i < keys.length; i++) {
            Switch toggle = list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_button);
            assertFalse(toggle.isChecked());
            toggle.setChecked(true);
            // Each switch writes its own key under index 1 only.
            assertTrue(keys[i], pref.getBoolean("1" + keys[i], false));
            assertFalse(keys[i], pref.contains("0" + keys[i]));
            // A freshly built row reads the saved value back as checked.
            assertTrue(((Switch) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_button)).isChecked());
        }
        // A row scrolled off and reused for the next setting keeps its first key.
        pref.edit().putBoolean("1me", false).commit();
        list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        // Binding row 1's now-false value onto the recycled switch does not write through to row
        // 0's "1r" key.
        assertTrue(pref.getBoolean("1r", false));
        // Row 4's example command begins with index 1's word.
        assertTrue(((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.list_item_subsetting))
                .getText().toString().contains("beta music play"));
    }

    @Test
    public void delayRowStoresTheMinutes() {
        pref.edit().putInt("count", 1).putString("0p", "alpha").commit();
        MainActivity settings = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("user", 0)).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.Listview_Users);
        // Tapping row 6 opens the delay dialog.
        list.performItemClick(null, 6, 6);
        answer("");
        // An empty answer stores no delay.
        assertFalse(pref.contains("0d"));
        list.performItemClick(null, 6, 6);
        answer("15");
        assertEquals(15, pref.getInt("0d", 0));
        // After OK, the row shows the new number of minutes.
        assertEquals("15 minutes", ((TextView) list.getAdapter().getView(6, null, list)
                .findViewById(R.id.list_item_subsetting)).getText().toString());
    }
}
