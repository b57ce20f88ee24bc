/*
 * Exercises the patient jobs end to end: patients are created through the main menu and the
 * patient form, then listed, searched, modified and deleted from the users page, and picked from
 * the save-study screen, while the content provider stores them for real. Assertions read the
 * app's database directly through db, opened in setUp with DatabaseHelper, or read a list after
 * shown settles its load and lays it out. saveStudy saves ECGObject/SegmentObject instances as a
 * recording is saved, so ECG counts, cascading deletes and filter rows see real data. tearDown
 * settles loads before db is closed.
 */
package com.cydadex.electrosmart.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.ECGObject;
import com.cydadex.electrosmart.data.SegmentObject;
import com.cydadex.electrosmart.data.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * The patient jobs, from the main screen through the users page, the patient form and the real
 * provider, with two or more patients.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

    private MainActivity main;
    /**
     * Readable handle on the app's database, used for counts and lookups; closed in tearDown.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = new DatabaseHelper(main).getReadableDatabase();
    }

    @After
    public void tearDown() {
        AppStart.settle();
        db.close();
    }

    @Test
    public void newPatientIsListedWithDocumentBirthDateAndEcgCount() {
        UserDetailsActivity form = newPatientForm("Ana", "Perez", "123");
        ((Spinner) form.findViewById(R.id.sexSpinner)).setSelection(1);
        ((DatePicker) form.findViewById(R.id.datePickerBirthDate)).updateDate(1980, 2, 15);
        save(form);
        assertTrue(form.isFinishing());
        save(newPatientForm("Juan", "Gomez", "456"));
        saveStudy(patientId("Perez"), 2);

        ListView list = usersList();
        String unspecified = main.getString(R.string.document_type_unspecified);
        // Gomez, saved after Perez, is row 0 and Perez row 1; the later tests rely on this order
        // when they long-press or tap row 1 for Ana.
        assertEquals("Gomez, Juan", text(list, 0, R.id.user_name));
        assertEquals(unspecified + " 456", text(list, 0, R.id.document));
        // Compared trimmed, so only the number matters; one study of two segments counts as 1 for
        // Perez, and Gomez has 0.
        assertEquals("0", text(list, 0, R.id.ecg_count).trim());
        assertEquals("Perez, Ana", text(list, 1, R.id.user_name));
        assertEquals(unspecified + " 123", text(list, 1, R.id.document));
        assertEquals("15/03/1980", text(list, 1, R.id.age));
        assertEquals("1", text(list, 1, R.id.ecg_count).trim());
        // Ana, the first patient saved, has _id 1, and sex spinner position 1 is stored as 1.
        assertEquals("1", DatabaseUtils.stringForQuery(db, "SELECT sex FROM Users WHERE _id = 1", null));
    }

    @Test
    public void emptyNamesShowTheirErrorsAndSaveNothing() {
        UserDetailsActivity form = newPatientForm("", "", "123");
        save(form);
        assertEquals(form.getString(R.string.first_name_error),
                ((EditText) form.findViewById(R.id.editTextFirstName)).getError().toString());
        assertEquals(form.getString(R.string.last_name_error),
                ((EditText) form.findViewById(R.id.editTextLastName)).getError().toString());
        // A failed validation keeps the form open and writes no row.
        assertFalse(form.isFinishing());
        assertEquals(0, count("Users", null));
    }

    @Test
    public void sameDocumentTypeAndNumberIsRefusedWithTheErrorDialog() {
        // Both patients keep the default document type, so the second repeats type and number; the
        // insert is refused with the error dialog and the form stays open.
        save(newPatientForm("Ana", "Perez", "123"));
        UserDetailsActivity form = newPatientForm("Juan", "Gomez", "123");
        save(form);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.insert_user_error), shadowOf(dialog).getMessage());
        assertFalse(form.isFinishing());
        assertEquals(1, count("Users", null));
    }

    @Test
    public void aCharacterNeitherLetterDigitNorSpaceIsDroppedWithAToast() {
        UserDetailsActivity form = newPatientForm("Ana", "Mu", "123");
        EditText firstName = (EditText) form.findViewById(R.id.editTextFirstName);
        // append sends one character through the field's input handling as a key press would; the
        // hyphen is removed and the toast shown.
        firstName.append("-");
        assertEquals("Ana", firstName.getText().toString());
        assertEquals(form.getString(R.string.toast_invalid_char), ShadowToast.getTextOfLatestToast());
        // Reset so the count at the end covers only the letters, digit and spaces typed next.
        ShadowToast.reset();
        type(firstName, " Mar\u00eda 2");
        EditText lastName = (EditText) form.findViewById(R.id.editTextLastName);
        type(lastName, "\u00f1oz");
        // The accented letter, the spaces and the digit 2 pass unchanged, as does the tilde letter
        // in the last name.
        assertEquals("Ana Mar\u00eda 2", firstName.getText().toString());
        assertEquals("Mu\u00f1oz", lastName.getText().toString());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void modifyOpensTheFormFilledInAndSaveChangesTheRow() {
        UserDetailsActivity form = newPatientForm("Ana", "Perez", "123");
        ((Spinner) form.findViewById(R.id.sexSpinner)).setSelection(1);
        save(form);
        save(newPatientForm("Juan", "Gomez", "456"));
        // Row 1 is Perez, Ana, by the order checked in the first test.
        longPress(usersList(), 1, R.string.action_modify);
        Intent intent = shadowOf(main).getNextStartedActivity();
        form = Robolectric.buildActivity(UserDetailsActivity.class, intent).setup().get();

        // The form opened for modify reloads every field, including sex position 1.
        assertEquals(1, ((Spinner) form.findViewById(R.id.sexSpinner)).getSelectedItemPosition());
        EditText firstName = (EditText) form.findViewById(R.id.editTextFirstName);
        assertEquals("Ana", firstName.getText().toString());
        assertEquals("Perez", ((EditText) form.findViewById(R.id.editTextLastName)).getText().toString());
        assertEquals("123", ((EditText) form.findViewById(R.id.editTextDocumentNumber)).getText().toString());
        firstName.setText("Anabel");
        save(form);

        assertTrue(form.isFinishing());
        assertEquals(1, count("Users", "first_name = ?", "Anabel"));
        // Still 2 users: saving a modified patient updates its row rather than inserting another.
        assertEquals(2, count("Users", null));
    }

    @Test
    public void deleteRemovesThePatientWithTheirEcgsAndSegments() {
        save(newPatientForm("Ana", "Perez", "123"));
        save(newPatientForm("Juan", "Gomez", "456"));
        long ana = patientId("Perez"), juan = patientId("Gomez");
        // Ana gets two studies and Juan one, each of two segments.
        saveStudy(ana, 2);
        saveStudy(ana, 2);
        saveStudy(juan, 2);

        longPress(usersList(), 1, R.string.action_delete);
        // The deletion asks twice; the first dialog confirms on its negative button, the second on
        // its positive one.
        click(DialogInterface.BUTTON_NEGATIVE);
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, count("Users", "_id = ?", "" + ana));
        assertEquals(0, count("Ecgs", "user_id = ?", "" + ana));
        assertEquals(1, count("Ecgs", "user_id = ?", "" + juan));
        // Only Juan's study is left, so 2 segments remain, and the 2 filter rows left match those
        // 2 segments.
        assertEquals(2, count("Segments", null));
        assertEquals(2, count("Filters", null));
        assertEquals(1, usersList().getCount());

        // a save screen still holding the deleted patient's id shows no patient
        Intent saveIntent = new Intent(main, SaveEcgActivity.class).putExtra("user_id", ana);
        SaveEcgActivity saveEcg = Robolectric.buildActivity(SaveEcgActivity.class, saveIntent).setup().get();
        // The save screen shows " - " when its user_id names no stored patient.
        assertEquals(" - ", ((TextView) saveEcg.findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void searchNarrowsByFirstNameLastNameOrDocumentNumber() {
        save(newPatientForm("Ana", "Perez", "123"));
        save(newPatientForm("Juan", "Gomez", "456"));
        save(newPatientForm("Maria", "Anaya", "789"));
        assertEquals(3, usersList().getCount());
        EditText search = (EditText) page(0).getView().findViewById(R.id.editTextSearch);

        search.setText("ana");
        // The search ignores case: "ana" matches Ana Perez by first name and Maria Anaya by last
        // name.
        assertEquals(2, shown(page(0)).getCount());
        search.setText("gom");
        assertEquals(1, shown(page(0)).getCount());
        assertEquals("Gomez, Juan", text(shown(page(0)), 0, R.id.user_name));
        // "78" matches only the document number 789, so part of a number is enough.
        search.setText("78");
        assertEquals(1, shown(page(0)).getCount());
        assertEquals("Anaya, Maria", text(shown(page(0)), 0, R.id.user_name));
    }

    @Test
    public void tappingAPatientFiltersTheEcgPageAndClearingShowsAll() {
        save(newPatientForm("Ana", "Perez", "123"));
        save(newPatientForm("Juan", "Gomez", "456"));
        saveStudy(patientId("Perez"), 1);
        saveStudy(patientId("Gomez"), 1);
        saveStudy(patientId("Gomez"), 1);
        // Row 1 is Perez, Ana; tapping her switches the pager to the ECG page filtered to her one
        // study.
        shadowOf(usersList()).performItemClick(1);

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, shown(page(1)).getCount());
        View ecgs = page(1).getView();
        assertEquals(View.VISIBLE, ecgs.findViewById(R.id.filter).getVisibility());
        assertEquals(main.getString(R.string.ecgs_filtered_text) + " Perez, Ana",
                ((TextView) ecgs.findViewById(R.id.textViewFilter)).getText().toString());

        ecgs.findViewById(R.id.clearFilters).performClick();
        assertEquals(3, shown(page(1)).getCount());
        assertTrue(ecgs.findViewById(R.id.filter).getVisibility() != View.VISIBLE);

        shadowOf(usersList()).performItemClick(0);
        // Row 0 is Gomez with two studies; after leaving the ECG page and coming back all 3 show
        // again, so the patient filter does not survive a page change.
        assertEquals(2, shown(page(1)).getCount());
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(1);
        assertEquals(3, shown(page(1)).getCount());
    }

    @Test
    public void pickingAPatientReturnsTheirIdWithNoModifyOrDeleteMenu() {
        save(newPatientForm("Ana", "Perez", "123"));
        save(newPatientForm("Juan", "Gomez", "456"));
        // An id of 0 names no saved patient.
        Intent saveIntent = new Intent(main, SaveEcgActivity.class).putExtra("user_id", 0L);
        SaveEcgActivity saveEcg = Robolectric.buildActivity(SaveEcgActivity.class, saveIntent).setup().get();
        saveEcg.findViewById(R.id.change).performClick();
        Intent pickIntent = shadowOf(saveEcg).getNextStartedActivity();
        UserSelectionActivity picker =
                Robolectric.buildActivity(UserSelectionActivity.class, pickIntent).setup().get();

        ListView list = shown(picker.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertEquals(2, list.getCount());
        // Cleared so the assertion after the long-press sees only a dialog that long-press opened.
        ShadowDialog.reset();
        list.getChildAt(1).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(list).performItemClick(1);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // Row 1 of the picker is Perez, Ana, and the result carries her _id under user_id.
        assertEquals(patientId("Perez"), result.getLongExtra("user_id", 0));
        // Robolectric does not deliver the picker's result, so the save screen is handed it here.
        shadowOf(saveEcg).receiveResult(pickIntent, Activity.RESULT_OK, result);
        assertEquals("Perez, Ana", ((TextView) saveEcg.findViewById(R.id.user)).getText().toString());
    }

    /** Opens the patient form from the main menu and types the names and document number. */
    private UserDetailsActivity newPatientForm(String first, String last, String document) {
        shadowOf(main).clickMenuItem(R.id.action_new_user);
        Intent intent = shadowOf(main).getNextStartedActivity();
        UserDetailsActivity form = Robolectric.buildActivity(UserDetailsActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.editTextFirstName)).setText(first);
        ((EditText) form.findViewById(R.id.editTextLastName)).setText(last);
        ((EditText) form.findViewById(R.id.editTextDocumentNumber)).setText(document);
        return form;
    }

    /** Types the text a key at a time. */
    private static void type(EditText field, String text) {
        // Each character is appended on its own, so input handling sees one insertion per key as
        // with typing.
        for (char key : text.toCharArray())
            field.append(String.valueOf(key));
    }

    private static void save(Activity form) {
        form.findViewById(R.id.buttonSaveUser).performClick();
        // Idling the main looper runs whatever the click posted to the main thread, such as the
        // form finishing or a dialog appearing, before the test checks it.
        ShadowLooper.idleMainLooper();
    }

    /** Saves a study of the patient, as the app saves a recording, with this many segments. */
    private void saveStudy(long userId, int segments) {
        // The segments' points files need storage that the host has mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ECGObject ecg = new ECGObject();
        ecg.setUser(userId);
        for (int i = 0; i < segments; i++)
            ecg.addSegment(new SegmentObject(new float[][] { new float[8], new float[8] }));
        // save returns false when the study is not stored, which fails the test here.
        assertTrue(ecg.save(main));
    }

    private long patientId(String lastName) {
        // longForQuery reads the first column of the first row; with no such last name it throws
        // instead of returning a value.
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM Users WHERE last_name = ?",
                new String[] { lastName });
    }

    /** The rows of a table of the app's database that the selection picks. */
    private long count(String table, String selection, String... args) {
        // A null selection counts every row of the table; args fill the selection's ?
        // placeholders.
        return DatabaseUtils.queryNumEntries(db, table, selection, args);
    }

    private Fragment page(int position) {
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so position 0 finds the users page and 1 the ECG page.
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private ListView usersList() {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        return shown(page(0));
    }

    /** The list of this fragment, once loaded and laid out. */
    private ListView shown(Fragment list) {
        // settle lets the list's load finish before its ListView is read.
        AppStart.settle();
        ListView view = ((ListFragment) list).getListView();
        view.measure(0, 0);
        // Laying out 2000 pixels tall gives the list its rows as child views, which text and
        // longPress reach with getChildAt.
        view.layout(0, 0, 480, 2000);
        return view;
    }

    /** Long-presses a row and picks the context menu item with this title. */
    private void longPress(ListView list, int position, int title) {
        list.getChildAt(position).performLongClick();
        ShadowLooper.idleMainLooper();
        // Robolectric shows the context menu as an alert dialog; its items are matched by title
        // text, and when no title matches nothing is clicked.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (main.getString(title).equals(items.getAdapter().getItem(i).toString()))
                shadowOf(items).performItemClick(i);
        ShadowLooper.idleMainLooper();
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static void click(int button) {
        // Acts on whichever alert dialog is latest, so each call reaches the dialog the previous
        // step opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
