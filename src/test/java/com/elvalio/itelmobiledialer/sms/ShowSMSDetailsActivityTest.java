/*
 * Opens the SMS conversation screen for one number. It checks that only that number's messages are
 * listed, that sending adds the message to the list and to the server's outbox, and that the
 * contact button starts ContactSelectionActivity. Incoming messages are inserted directly through
 * DataHelper before the screen is built.
 */
package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.SmsRecord;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShowSMSDetailsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    private static void received(String number, String content) {
        SmsRecord sms = new SmsRecord();
        // messageId joins number and content, so each message in this test gets its own id.
        sms.messageId = number + content;
        sms.number = number;
        sms.date = 1000;
        sms.type = 1;
        sms.content = content;
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).insertSms(sms);
    }

    @Test
    public void theConversationWithTheNumberShowsAndASentMessageLandsInIt() throws Exception {
        StandInServer server = StandInServer.start();
        // Mode 0 is Context.MODE_PRIVATE, the same file the other tests use.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "8801711000001").putString("password", "4711").commit();
        SIPProvider.getInstance().start(app);
        // Sets the account's registered flag on the server directly instead of through a
        // registration request.
        server.accounts.get("8801711000001").registered = true;
        received("8801711000002", "Hello");
        // A message from another number that must not appear in this conversation.
        received("8801711000003", "Other");

        ShowSMSDetailsActivity activity = Robolectric.buildActivity(ShowSMSDetailsActivity.class,
                new Intent().putExtra("number", "8801711000002").putExtra("message", "")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.sms_list);
        // A count of one shows the other number's message was left out.
        StandInServer.await(() -> list.getAdapter().getCount() == 1);
        ((EditText) activity.findViewById(R.id.sms_message)).setText("See you at 8");
        // Called directly, as the send button would be, with no view.
        activity.onSend(null);
        StandInServer.await(() -> list.getAdapter().getCount() == 2);

        assertEquals("Hello", text(list, 0));
        assertEquals("See you at 8", text(list, 1));
        // The newest outbox entry must carry the sent text.
        assertEquals("See you at 8", server.outbox.get(server.outbox.size() - 1).text);

        activity.onPickContact(null);
        assertEquals(ContactSelectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(ListView list, int position) {
        // Builds a fresh row for the position and reads its text1 view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }
}
