/*
 * Drives the document type screen as a user reaches it, from the main menu's new-patient item
 * through the patient form's add button, against the app's real content provider. setUp leaves the
 * main activity, the form and the types screen built, and keeps the intent that opened the types
 * screen. backInTheForm hands the form a cancelled result for that intent, and the second test
 * rebuilds the types screen from it. Each test edits types through add, select and the screen's
 * buttons, then checks the types list, the form's spinner or the stored rows.
 */
package com.cydadex.electrosmart.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.cydadex.electrosmart.AppStart;
import com.cydadex.electrosmart.MainActivity;
import com.cydadex.electrosmart.R;
import com.cydadex.electrosmart.data.db.DataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Document types, managed from the patient form's add button.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentTypesTest {

    private MainActivity main;
    private UserDetailsActivity form;
    private Intent typesIntent;
    /**
     * Replaced in aDuplicateNameOrATypeInUseIsRefused by a fresh screen built from typesIntent, so
     * add, select and typesList then act on the new screen.
     */
    private DocumentTypeActivity types;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_new_user);
        form = Robolectric.buildActivity(UserDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        form.findViewById(R.id.buttonAddDocumentType).performClick();
        typesIntent = shadowOf(form).getNextStartedActivity();
        types = Robolectric.buildActivity(DocumentTypeActivity.class, typesIntent).setup().get();
    }

    @After
    public void tearDown() {
        // AppStart.settle is called after each test, before the next test builds its activities.
        AppStart.settle();
    }

    @Test
    public void addRenameAndDeleteATypeAndTheFormSpinnerHoldsTheChange() {
        add("DNI");
        add("Pasaporte");
        add("Cedula");
        // Position 2 holds Pasaporte: the spinner assertions below show an unspecified entry ahead
        // of the added types, so DNI sits at 1 and Cedula, deleted next, at 3.
        select(2);
        types.findViewById(R.id.buttonEdit).performClick();
        ((EditText) types.findViewById(R.id.editTextDocumentType)).setText("Pasaporte UE");
        types.findViewById(R.id.buttonSave).performClick();
        select(3);
        types.findViewById(R.id.buttonDelete).performClick();
        // Four rows, the unspecified entry plus three added, less the deleted one, leave 3.
        assertEquals(3, typesList().getCount());

        Spinner spinner = backInTheForm();
        assertEquals(3, spinner.getCount());
        assertEquals(form.getString(R.string.document_type_unspecified), spinner.getItemAtPosition(0));
        assertEquals("Pasaporte UE", spinner.getItemAtPosition(2));

        // Spinner position 2 is the renamed type, yet the stored document_type is expected to be
        // 3, a type id rather than a spinner position.
        spinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        ((EditText) form.findViewById(R.id.editTextFirstName)).setText("Ana");
        ((EditText) form.findViewById(R.id.editTextLastName)).setText("Perez");
        form.findViewById(R.id.buttonSaveUser).performClick();
        Cursor c = main.getContentResolver().query(DataProvider.UsersColumns.CONTENT_URI,
                new String[] { "document_type" }, null, null, null);
        c.moveToFirst();
        assertEquals(3, c.getInt(0));
    }

    @Test
    public void aDuplicateNameOrATypeInUseIsRefused() {
        add("DNI");
        add("DNI");
        assertEquals(types.getString(R.string.toast_document_type_exist), ShadowToast.getTextOfLatestToast());
        // The refused duplicate leaves only the unspecified entry and one DNI.
        assertEquals(2, typesList().getCount());
        // an edit to another type's name, or to nothing, is refused too
        select(1);
        types.findViewById(R.id.buttonEdit).performClick();
        for (String name : new String[] { "unspecified", "" }) {
            ((EditText) types.findViewById(R.id.editTextDocumentType)).setText(name);
            types.findViewById(R.id.buttonSave).performClick();
        }
        Cursor dni = main.getContentResolver().query(DataProvider.DocumentTypeColumns.CONTENT_URI,
                new String[] { "_id" }, "type = ?", new String[] { "DNI" }, null);
        // DNI still exists under its own name exactly once, so neither refused edit renamed it.
        assertEquals(1, dni.getCount());
        dni.close();

        Spinner spinner = backInTheForm();
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) form.findViewById(R.id.editTextFirstName)).setText("Ana");
        ((EditText) form.findViewById(R.id.editTextLastName)).setText("Perez");
        form.findViewById(R.id.buttonSaveUser).performClick();

        // A new types screen built from the saved intent lists the types afresh, now with DNI held
        // by the patient just saved.
        types = Robolectric.buildActivity(DocumentTypeActivity.class, typesIntent).setup().get();
        select(1);
        types.findViewById(R.id.buttonDelete).performClick();
        assertEquals(types.getString(R.string.toast_document_type_delete_not_possible),
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, typesList().getCount());
    }

    private void add(String type) {
        types.findViewById(R.id.buttonNew).performClick();
        ((EditText) types.findViewById(R.id.editTextDocumentType)).setText(type);
        types.findViewById(R.id.buttonSave).performClick();
    }

    private ListView typesList() {
        ListView list = (ListView) types.findViewById(R.id.documentTypeList);
        // Measuring and laying out gives the list its rows as child views; the shadow's item click
        // in select acts on the child at the given position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1000);
        return list;
    }

    private void select(int position) {
        ListView list = typesList();
        shadowOf(list).performItemClick(position);
    }

    /** Leaves the document types screen and returns to the patient form's spinner. */
    private Spinner backInTheForm() {
        types.findViewById(R.id.buttonCancel).performClick();
        // Robolectric does not deliver activity results by itself, so the form gets the cancel for
        // typesIntent here, and after that its spinner is expected to show the changed types.
        shadowOf(form).receiveResult(typesIntent, Activity.RESULT_CANCELED, null);
        return (Spinner) form.findViewById(R.id.documentTypeSpinner);
    }
}
