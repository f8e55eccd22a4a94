/*
 * Drives PrinterManagerActivity against the gateway stub and holds helpers that the print-flow
 * tests reuse: logIn stores alice's tokens and name, and pickPrinter runs a manager for a request
 * and returns its answer. Pager page 1 is the groups page, whose one list shows groups and, after
 * a group is tapped, that group's printers; page 0 holds favourites. filledGroupsPage polls until
 * that list has rows, labels reads each item as a Printer name or a String, and row builds a row
 * through the list's own adapter so its click listeners are set. The tests cover grouping, back
 * navigation, picking, favourites and a refused call.
 */
package com.fendabex.peltevex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendabex.peltevex.AppTestBase;
import com.fendabex.peltevex.R;
import com.fendabex.peltevex.factory.GatewayClientFactory;
import com.fendabex.peltevex.util.Statics;
import com.peltevex.mobilegateway.connectivity.result.Printer;
import com.peltevex.mobilegateway.connectivity.result.XmlResultParseException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PrinterManagerActivityTest extends AppTestBase {

    @Test
    public void printersArriveGroupedAndATapReturnsThatPrintersId() throws Exception {
        storeGateway();
        logIn(prefs);
        // The same parameter_context extra the print workflow sends (SharedDocumentPrintTest
        // checks it).
        PrinterManagerActivity manager = startManager(new Intent(app, PrinterManagerActivity.class).putExtra("parameter_context", true));
        // Finance's printer is not offered to mobile devices; Reception has no group.
        assertEquals(new HashSet<>(Arrays.asList("Floor 1", "Floor 2", app.getString(R.string.misc_default))),
                new HashSet<>(labels(filledGroupsPage(manager))));
        row(filledGroupsPage(manager), "Floor 1").performClick();
        assertEquals(Arrays.asList("Floor 1 Colour", "Floor 1 Mono"), labels(filledGroupsPage(manager)));
        // Back leaves the group's printers for the group list, so the three group rows are shown
        // again.
        manager.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(3, labels(filledGroupsPage(manager)).size());
        row(filledGroupsPage(manager), "Floor 1").performClick();
        row(filledGroupsPage(manager), "Floor 1 Mono").performClick();
        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        // Floor 1 Mono's id is P101, returned under parameter_printerid.
        assertEquals("P101", shadowOf(manager).getResultIntent().getStringExtra("parameter_printerid"));
    }

    @Test
    public void favouriteAddedShowsOnFavouritesPageAndCanBeRemoved() throws Exception {
        storeGateway();
        logIn(prefs);
        PrinterManagerActivity manager = startManager(new Intent(app, PrinterManagerActivity.class).putExtra("parameter_context", true));
        ViewPager pager = manager.findViewById(R.id.printerManagerPager);
        // Page 1 holds the groups list, where printers can be marked as favourites.
        pager.setCurrentItem(1);
        row(filledGroupsPage(manager), "Floor 2").performClick();
        ListView printers = filledGroupsPage(manager);
        row(printers, "Floor 2 Plotter").findViewById(R.id.setFavButton).performClick();
        // Once the printer is a favourite, its add button is hidden.
        assertEquals(View.INVISIBLE, row(printers, "Floor 2 Plotter").findViewById(R.id.setFavButton).getVisibility());

        pager.setCurrentItem(0);
        ListView favourites = manager.getMSectionsPagerAdapter().getItem(0).getView().findViewById(R.id.printerFavsList);
        assertEquals(Arrays.asList("Floor 2 Plotter"), labels(favourites));
        row(favourites, "Floor 2 Plotter").findViewById(R.id.removePrinterFavButton).performClick();
        assertEquals(0, favourites.getAdapter().getCount());
        // P200 is Floor 2 Plotter's id; removing the favourite also takes it out of prefs.
        assertFalse(Statics.getFavoritePrinterIds(prefs).contains("P200"));
    }

    @Test
    public void gatewayRefusalIsShownAndNoPrintersArrive() {
        storeGateway();
        // Without logIn, prefs hold no token, and the stub refuses with "Missing token".
        PrinterManagerActivity manager = startManager(new Intent(app, PrinterManagerActivity.class).putExtra("parameter_context", true));
        // ProgressDialogs are excluded, so a loading dialog does not end the wait before the error
        // alert.
        waitFor("error alert", () -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Missing token", message.getText().toString());
        ListView groups = manager.getMSectionsPagerAdapter().getItem(1).getView().findViewById(R.id.printerGroupsList);
        assertEquals(0, groups.getAdapter().getCount());
    }

    private static PrinterManagerActivity startManager(Intent intent) {
        return Robolectric.buildActivity(PrinterManagerActivity.class, intent).setup().get();
    }

    /** Logs alice in with her password as ValidateLogin does: tokens and user name into prefs. */
    public static void logIn(SharedPreferences prefs) throws Exception {
        // A token result that fails to parse becomes an AssertionError, failing the calling test.
        GatewayClientFactory.createUnauthedClient(prefs).genericLogin("alice", "alice-pass", result -> {
            try {
                Statics.applyUserTokenInfo(prefs, result);
            } catch (XmlResultParseException e) {
                throw new AssertionError(e);
            }
        });
        // The user name is written separately from the tokens, and apply() stores both sets of
        // values in prefs.
        SharedPreferences.Editor editor = prefs.edit();
        Statics.putPrefsUsername(editor, "alice");
        editor.apply();
    }

    /** Runs the printer manager the request starts, taps the group and then its printer; its answer. */
    public static Intent pickPrinter(Intent request, String group, String printer) {
        PrinterManagerActivity manager = startManager(request);
        row(filledGroupsPage(manager), group).performClick();
        row(filledGroupsPage(manager), printer).performClick();
        // Only a RESULT_OK answer is returned; any other result fails here.
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        return shadowOf(manager).getResultIntent();
    }

    /** The list of the groups page (groups or one group's printers) once it has rows. */
    private static ListView filledGroupsPage(PrinterManagerActivity manager) {
        // The page's view, its list or the list's adapter may not exist yet, and an empty list
        // counts as not ready.
        waitFor("printers on the groups page", () -> {
            View page = manager.getMSectionsPagerAdapter().getItem(1).getView();
            ListView list = page == null ? null : page.findViewById(R.id.printerGroupsList);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        return manager.getMSectionsPagerAdapter().getItem(1).getView().findViewById(R.id.printerGroupsList);
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Group rows are Strings and printer rows are Printer objects; any other item type
            // would fail the cast.
            labels.add(item instanceof Printer ? ((Printer) item).getName() : (String) item);
        }
        return labels;
    }

    /** The row the list's own adapter makes for the label, with its click listeners. */
    private static View row(ListView list, String label) {
        // indexOf takes the first matching label; a missing label fails the assertion, whose
        // message names it.
        int position = labels(list).indexOf(label);
        assertTrue("no row " + label, position >= 0);
        // With a null convertView the adapter builds a fresh row, wired with the same listeners it
        // gives its own rows.
        return list.getAdapter().getView(position, null, list);
    }
}
