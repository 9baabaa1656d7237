/*
 * Checks the Notifications tab's message list against what the listener receives. Each row shows
 * the sender as its name, the text plus a timestamp, and a state mark. Tests cover reading a row
 * again with a tap, deleting selected rows and then the whole list while messages are suspended,
 * and turning clipboard text into a message of the app itself. open clears the stored notification
 * JSON and sets expert level and suspension before the device binds, so each test starts from an
 * empty list. Assertions check both the adapter and the static msgInfoList and jsonStringNotifiche
 * that hold the same messages.
 */
package com.telbevio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.telbevio.notify.host.Device;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    private Device device;
    private MessageActivity messages;
    private ListView list;

    /** Installs WhatsApp, binds the listener, starts the app and opens its Notifications tab. */
    private void open(boolean suspended) {
        NotificationService.jsonStringNotifiche = "";
        NotificationService.nExpertLevel = 1;
        // When suspended, the tab shows the paused-warning banner, messages are listed with the
        // hourglass mark, and nothing is spoken.
        NotificationService.bSuspendMessages = suspended;
        device = new Device();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        shadowOf(device.app.getPackageManager()).installPackage(info);
        device.bindListener();
        messages = openNotificationsTab(device);
        list = messages.findViewById(R.id.list);
    }

    /** Starts the app from the launcher intent, as the launcher does. */
    static TabHostActivity launch(Device device) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(device.app, TabHostActivity.class.getName());
        return Robolectric.buildActivity(TabHostActivity.class, launch).setup().get();
    }

    /** Starts the app and opens its Notifications tab, the last one. */
    static MessageActivity openNotificationsTab(Device device) {
        TabHostActivity tabs = launch(device);
        // The Notifications tab is the last one, at index tab count minus one; device.run then
        // lets it finish opening.
        tabs.getTabHost().setCurrentTab(tabs.getTabWidget().getTabCount() - 1);
        device.run();
        return (MessageActivity) tabs.getCurrentActivity();
    }

    private Model row(int position) {
        return (Model) list.getAdapter().getItem(position);
    }

    private void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        device.run();
    }

    @Test
    public void aReceivedMessageIsListedWithItsStateAndATapReadsItAgain() {
        open(false);
        device.post("com.whatsapp", "Anna", "Ciao");

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anna", row(0).getName());
        assertTrue(row(0).getPkgName(), row(0).getPkgName().startsWith("Ciao\n"));
        // U+25CF, a black circle, is the state mark here, where the message has been read aloud
        // once.
        assertEquals("\u25CF", row(0).getCNState());
        assertEquals(1, device.spoken.size());

        // A tap reads the same message again, so spoken holds two identical entries.
        list.performItemClick(null, 0, 0);
        device.run();
        assertEquals(Collections.nCopies(2, device.spoken.get(0)), device.spoken);
    }

    @Test
    public void selectedMessagesAreDeletedThenTheWholeList() {
        open(true);
        TextView banner = messages.findViewById(R.id.signalspecialmodes);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getText().toString().contains(messages.getString(R.string.warning_app_is_paused)));
        for (String text : new String[] {"one", "two", "three"}) {
            device.post("com.whatsapp", "Anna", text);
        }
        assertEquals(3, list.getAdapter().getCount());
        // U+231B, an hourglass, marks a message held back because messages are suspended.
        assertEquals("\u231B", row(0).getCNState());

        // Newest first: "three" and "two", next to each other in the message list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        assertTrue(row(0).getSelected() && row(1).getSelected());
        // The neutral button deletes only the selected rows, removing them from msgInfoList and
        // the JSON as well; the positive button, used later, deletes them all.
        messages.findViewById(R.id.butclear).performClick();
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(row(0).getPkgName().startsWith("one\n"));
        assertEquals(1, NotificationService.msgInfoList.size());
        assertTrue(NotificationService.jsonStringNotifiche.contains("\"one\"") && !NotificationService.jsonStringNotifiche.contains("two"));
        assertTrue(device.spoken.isEmpty());

        messages.findViewById(R.id.butclear).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", NotificationService.jsonStringNotifiche);
    }

    @Test
    public void pastedTextBecomesAMessageOfTheAppAndIsRead() {
        open(false);
        messages.findViewById(R.id.butPASTE).performClick();
        device.run();
        // An empty clipboard adds nothing, and a clip holding only a URI does not even open the
        // confirmation dialog.
        assertEquals(0, list.getAdapter().getCount());
        device.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://contacts/1")));
        messages.findViewById(R.id.butPASTE).performClick();
        assertNull(ShadowAlertDialog.getLatestDialog());

        device.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", "Pasted words"));
        messages.findViewById(R.id.butPASTE).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(messages.getString(R.string.app_name), row(0).getName());
        // The pasted text becomes a message named after the app; its text is followed by a
        // timestamp made of a two-digit day, a month word, a four-digit year and the time.
        assertTrue(row(0).getPkgName(), row(0).getPkgName().matches("Pasted words\n\\d\\d/\\w+/\\d{4} \\d\\d:\\d\\d"));
        assertEquals(Arrays.asList("Pasted words"), device.spoken);
    }
}
