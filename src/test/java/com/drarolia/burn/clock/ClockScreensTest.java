/*
 * Drives the clock screens through Robolectric on top of ClockCase. Clocks are saved in the
 * database first, and each screen is built from the intent the previous screen started. The checks
 * then read back row texts, toasts, dialogs, saved rows and scheduled alarms. Alarms are compared
 * through clockIds(), which lists one clock id per scheduled alarm in request-code order. The
 * expected lists therefore count alarms rather than clocks: a clock on two weekdays appears twice,
 * while the every-day clock appears once.
 */
package com.drarolia.burn.clock;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drarolia.burn.R;
import com.drarolia.burn.Ui;
import com.drarolia.burn.activity.MainActivity;
import com.drarolia.burn.activity.my.MyClockCyclesActivity;
import com.drarolia.burn.activity.my.MyClockEditActivity;
import com.drarolia.burn.activity.my.MyClockListActivity;
import com.drarolia.burn.activity.my.clock.AlarmManagerUtil;
import com.drarolia.burn.entity.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: the alarm list, adding a clock, switching and deleting clocks. */
@RunWith(RobolectricTestRunner.class)
public class ClockScreensTest extends ClockCase {

    @Test
    public void profileTabOpensTheListWithClocksAndThePermissionPrompts() throws Exception {
        // Clock a runs on all seven days and so shows as "每天". Clock b's "3,1," shows as "周一 周三",
        // and its empty temperature, pm and weather fields give its row five texts against a's
        // eight.
        save("a", "07:30", "0,1,2,3,4,5,6,", "5～20℃", "80", "晴", "1");
        save("b", "18:05", "3,1,", "", "", "", "0");
        // ClockCase.reset() grants the overlay permission, so both permissions are denied here to
        // make the list screen raise its two prompts.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_main_tab_my).performClick();
        main.findViewById(R.id.tr_my_clock).performClick();
        // The list is built from the intent that the profile row started, so it gets exactly what
        // MainActivity passed.
        MyClockListActivity list = Robolectric.buildActivity(MyClockListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.refreshListView);
        assertEquals(Arrays.asList("07:30", "每天", "晴", "5～20℃", "80", "开", "编辑", "删除",
                "18:05", "周一 周三", "关", "编辑", "删除"), Ui.texts(rows));
        assertEquals(View.GONE, list.findViewById(R.id.lin_common_null).getVisibility());

        // The prompts come one at a time: the overlay prompt first, and the notification prompt
        // only after the first one is confirmed. This is why dialog() is read again after each
        // click.
        assertTrue(Ui.texts(dialog()).get(1).startsWith("系统悬浮框权限才能收到提醒喔！"));
        dialog().findViewById(R.id.tv_dialog_normal_confirm).performClick();
        // Confirming the overlay prompt opens the system overlay settings for a result, with this
        // package as the data URI.
        IntentForResult overlay = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:com.drarolia.burn", overlay.intent.getDataString());
        assertTrue(Ui.texts(dialog()).get(1).startsWith("请开启通知权限！"));
        dialog().findViewById(R.id.tv_dialog_normal_confirm).performClick();
        // The notification settings request uses request code 11, which is what tells the two
        // pending results apart.
        assertEquals(11, shadowOf(list).getNextStartedActivityForResult().requestCode);
        // The original request intent is handed back so the result matches the overlay request;
        // RESULT_CANCELED is expected to give the failure toast.
        shadowOf(list).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals("权限授予失败,无法开启悬浮窗", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addingAClockNeedsTimeAndDaysAndSchedulesItBesideTheOthers() throws Exception {
        // The older clock has one weekday and so owns one alarm, which keeps it first in the
        // request-code order at the last check.
        save("old", "06:00", "2,", "", "", "", "1");
        MyClockListActivity list = Robolectric.buildActivity(MyClockListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.swipe_refresh).getVisibility());
        list.findViewById(R.id.img_add).performClick();
        MyClockEditActivity edit = Robolectric.buildActivity(MyClockEditActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Saving the empty form only toasts and leaves the screen open.
        edit.findViewById(R.id.topbar_save).performClick();
        assertEquals("信息不全", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.edt_clock_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 7 and minute 5 are stored zero-padded as "07:05", as the assertion on the saved
        // clock shows.
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each pickDays call starts from the days already chosen and taps toggle them. Tapping
        // rows 0 and 1 gives "周日 周一", and tapping the same rows again clears the field to "".
        assertEquals("周日 周一", pickDays(edit, 0, 1));
        assertEquals("", pickDays(edit, 0, 1));
        edit.findViewById(R.id.topbar_save).performClick();
        // With a time set but no days, saving still refuses and the screen stays open.
        assertFalse(edit.isFinishing());
        // Rows are stored in tap order: tapping 3 then 1 is saved as "3,1," at the end of the
        // test.
        assertEquals("周一 周三", pickDays(edit, 3, 1));

        edit.findViewById(R.id.edt_clock_temperature).performClick();
        // drag() moves a wheel by whole rows of 63 px. The expected "5～20℃", "多云" and "80" follow
        // from these row counts applied to each wheel's starting row.
        drag(edit.findViewById(R.id.wheel_temperature_min), -5);
        drag(edit.findViewById(R.id.wheel_temperature_max), 10);
        edit.findViewById(R.id.tv_save_temperature).performClick();
        edit.findViewById(R.id.edt_clock_skycon).performClick();
        drag(edit.findViewById(R.id.wheel_skycon), 2);
        edit.findViewById(R.id.tv_save_skycon).performClick();
        edit.findViewById(R.id.edt_clock_pm).performClick();
        drag(edit.findViewById(R.id.wheel_pm), 2);
        edit.findViewById(R.id.tv_save_pm).performClick();
        edit.findViewById(R.id.topbar_save).performClick();
        // Finishing comes after the save completes, so the test polls instead of checking at once.
        Ui.waitFor(edit::isFinishing);

        // Index 1 is used because ClockCase gives saved clocks the lowest creation counters, which
        // places the older clock first.
        Clock added = all().get(1);
        assertEquals(Arrays.asList("07:05", "3,1,", "5～20℃", "多云", "80", "1"), Arrays.asList(added.getTime(),
                added.getCycles(), added.getTemperature(), added.getSkycon(), added.getPm(), added.getStatus()));
        // The added clock's two weekdays give it two alarms, listed after the older clock's single
        // alarm.
        assertEquals(Arrays.asList("old", added.getId(), added.getId()), clockIds());
    }

    @Test
    public void switchingAndDeletingClocksCancelsOrSchedulesTheirAlarms() throws Exception {
        save("a", "07:30", "1,3,", "", "", "", "1");
        save("b", "08:00", "0,1,2,3,4,5,6,", "", "", "", "1");
        // Alarms are scheduled and the id counter is then reset, which mimics a restart in which
        // AlarmManager still holds alarms the process no longer counts.
        AlarmManagerUtil.initAlarm(all(), app); // set before the process was restarted
        AlarmManagerUtil.clockID = 0;
        MyClockListActivity list = Robolectric.buildActivity(MyClockListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.refreshListView);
        // Switching clock a off cancels both of its day alarms, leaving only b's. Switching it on
        // again schedules two new alarms, which rank before b's, and saves status "1".
        toggle(rows, 0);
        assertEquals(Arrays.asList("b"), clockIds());
        toggle(rows, 0);
        assertEquals(Arrays.asList("a", "a", "b"), clockIds());
        assertEquals("1", all().get(0).getStatus());

        // Row 0 is clock a. After it is deleted, b moves up to row 0, so the same index deletes b
        // next.
        row(rows, 0).findViewById(R.id.delete).performClick();
        Ui.settle(100);
        assertEquals(Arrays.asList("b"), clockIds());
        row(rows, 0).findViewById(R.id.delete).performClick();
        Ui.settle(100);
        // Both alarms and rows are summed, so the assertion holds only if both sets are empty. The
        // empty placeholder then replaces the list.
        assertEquals(0, alarms().size() + all().size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.lin_common_null).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.swipe_refresh).getVisibility());
    }

    /**
     * The decor view of the latest dialog lets texts and buttons be found anywhere in its window.
     */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static View row(ListView rows, int i) {
        // A fresh view with no recycled view is built from the adapter's current data. The tests
        // rely on the listeners the adapter attaches to it.
        return rows.getAdapter().getView(i, null, rows);
    }

    static void toggle(ListView rows, int i) throws Exception {
        // The switch is pressed and released by touch at one point, then 100 ms pass before alarms
        // are read.
        View sw = row(rows, i).findViewById(R.id.switch_clock);
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Ui.settle(100);
    }

    /** Opens the weekday screen from the edit screen, taps the rows and returns; the days field after. */
    static String pickDays(MyClockEditActivity edit, int... rows) {
        edit.findViewById(R.id.edt_clock_cycles).performClick();
        IntentForResult open = shadowOf(edit).getNextStartedActivityForResult();
        // The days screen is built from the intent the edit screen started, so it opens with
        // whatever that intent carries.
        MyClockCyclesActivity days = Robolectric.buildActivity(MyClockCyclesActivity.class, open.intent).setup().get();
        ListView list = days.findViewById(R.id.list_cycle);
        for (int row : rows) {
            // getChildAt only returns rows once the list is laid out, which setup() provides.
            list.performItemClick(list.getChildAt(row), row, row);
        }
        days.findViewById(R.id.topbar_save).performClick();
        // The result is delivered back as the system would, using the days screen's result code
        // and intent.
        shadowOf(edit).receiveResult(open.intent, shadowOf(days).getResultCode(), shadowOf(days).getResultIntent());
        return ((EditText) edit.findViewById(R.id.edt_clock_cycles)).getText().toString();
    }
}
