/*
 * Sends a problem report from the contact page reached through the main screen's drawer, checks
 * what the station server received, then stops the server and checks the failure status. The test
 * builds the main and report activity controllers itself, so tearDown walks both through pause,
 * stop and destroy before destroying the driver.
 */
package com.sollavo.v2.activities;

import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.models.PageModel;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {

    private final ServiceDriver driver = new ServiceDriver();
    private ActivityController<TabsBaseActivity> main;
    private ActivityController<ReportProblemActivity> controller;

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
        driver.destroy();
        StationServerSupport.server();
    }

    @Test
    public void theContactPageSendsTheReportWithDeviceLinesAndLog_andSaysWhenItFailed() throws Exception {
        driver.loadClient();
        driver.bind();
        main = Robolectric.buildActivity(TabsBaseActivity.class).setup();
        await(() -> MainScreenTest.tabs(main.get()).size() > 0);
        ListView drawer = main.get().findViewById(R.id.drawer_list);
        // The served data must hold a contact page; the loop stops at the first drawer item of
        // type CONTACT.
        int contact = 0;
        while (((PageModel) drawer.getAdapter().getItem(contact)).getType() != PageModel.Type.CONTACT) {
            contact++;
        }
        // Called once before the drawer click so that the following call yields the screen the
        // click starts.
        MainScreenTest.nextScreen(main.get());
        drawer.performItemClick(null, contact, contact);
        controller = Robolectric.buildActivity(ReportProblemActivity.class, MainScreenTest.nextScreen(main.get())).setup();
        ReportProblemActivity screen = controller.get();
        TextView status = screen.findViewById(R.id.report_status);
        ((EditText) screen.findViewById(R.id.report_email)).setText("ann@example.com");
        ((EditText) screen.findViewById(R.id.report_message)).setText("The stream stops");
        screen.findViewById(R.id.report_send).performClick();
        // Sending runs asynchronously, so the status text is polled until the success message
        // appears.
        await(() -> status.getText().toString().equals("Thank you, your report was sent"));

        List<Map<String, Object>> uploads = StationServerSupport.server().uploads();
        // The newest upload is the report just sent.
        Map<String, Object> report = uploads.get(uploads.size() - 1);
        assertEquals("REPORT", report.get("type"));
        assertEquals("ann@example.com", report.get("email"));
        String message = (String) report.get("message");
        // The message must begin with the typed text followed by the device lines in this order,
        // and name the station elsewhere; passing the message as the assertion text shows it on
        // failure.
        assertTrue(message, message.startsWith("The stream stops\nUser id: client-1\nWLS: DEMO\n"));
        assertTrue(message, message.contains("Station name: Alpha FM"));
        // The attached bytes, read as UTF-8, must contain the app name, showing the log was
        // included.
        assertTrue(new String((byte[]) report.get("bytes"), StandardCharsets.UTF_8).contains("Sollavo"));

        // With the server stopped, the same send must end in the failure status.
        StationServerSupport.stop();
        screen.findViewById(R.id.report_send).performClick();
        await(() -> status.getText().toString().equals("Sending the report failed"));
    }
}
