/*
 * Drives a home-screen app widget that lists the upcoming conferences returned by
 * ConferenceControl, sorted by start time, and turns taps into activity launches. Every update,
 * whether from the system's onUpdate or from the ACTION_REFRESH broadcast, goes through
 * configureInterface. That method binds the add and refresh buttons, then shows either the
 * no-conference panel or up to MAX_ENTRIES rows. Each button and row sends a broadcast back to
 * this same class, so onReceive decides what to open. It checks LoginControl first and sends a
 * logged-out user to SplashActivity, carrying the pending request in extras. A row tap carries a
 * conference id, which onReceive looks up again in a fresh, re-sorted query before storing the
 * match in PhoneGolbal.editConference.
 */
package com.dorvonor.mmeeting.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dorvonor.mmeeting.ConferenceDetailActivity;
import com.dorvonor.mmeeting.ConferenceEditActivity;
import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.SplashActivity;
import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.ConferenceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Class implementing the Home's screen conference widget.
 * This shows a list of scheduled conferences and allows the user to quickly
 * get to conference details activity. Our conference widget allows the users
 * navigate through our activities even though this is the home screen itself
 * and not our activities!
 *
 * Shows the first 3 scheduled conferences, earliest first.
 */
public class ConferenceWidget extends AppWidgetProvider {

    /* how many entries to enter to the list at once */
    private static final int MAX_ENTRIES = 3;

    /* format to show conference date, for example: 2013.05.25 */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy.MM.dd");

    /* format to show time of event, for example: 13:30 */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "HH:mm");

    /* intent action to refresh the list of conferences */
    public static final String ACTION_REFRESH = "com.dorvonor.mmeeting.widget.refresh";

    /* base action string to indicate that we want to view the details for a conference */
    public static final String ACTION_START_VIEWING_DETAILS_BASE =
            "com.dorvonor.mmeeting.widget.start_viewing_";

    /* intent action specifying that the user clicked on add conference button. */
    public static final String ACTION_START_SCHEDULING_CONFS =
            "com.dorvonor.mmeeting.widget.start_scheduling";

    /* Comparator Object to sort a list of conferences by time. The earlier the
       conference the first it is in the list.
     */
    public static final Comparator<ConferenceInfo> confInfoCmp =
            new Comparator<ConferenceInfo>() {
                // Compares with explicit branches instead of subtracting, so two long start times
                // far apart never wrap when narrowed to an int. Equal start times return 0 and
                // keep their relative order, because Collections.sort is stable.
                @Override
                public int compare(ConferenceInfo lhs,
                                   ConferenceInfo rhs) {
                    long lhsStart = lhs.getStartTime();
                    long rhsStart = rhs.getStartTime();
                    return lhsStart < rhsStart ? -1 : (lhsStart == rhsStart ? 0 : 1);
                }

            };

    /**
     * Cache the parent layout of this widget once we inflate it
     */
    private RemoteViews rv;

    /**
     * Inflates widget_conference on first use and afterwards returns the same object held in rv,
     * so actions recorded by earlier calls on this instance stay in it. For that reason the list
     * method removes old entry views before adding new ones.
     */
    private RemoteViews getRemoteViews(Context context) {
        if (rv == null) {
            rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_conference);
        }

        return rv;
    }

    /**
     * Ignores appWidgetIds and pushes one RemoteViews to every placed instance of this provider
     * through its ComponentName, so all copies of the widget show the same content.
     */
    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        ComponentName widget =
                new ComponentName(context, ConferenceWidget.class);

        RemoteViews v = getRemoteViews(context);

        configureInterface(context, v, appWidgetManager, widget);
    }

    /**
     * Configures the interface for the widget
     */
    private void configureInterface(Context context,
                                    RemoteViews v,
                                    AppWidgetManager appWidgetManager,
                                    ComponentName widget) {

        // This query only decides which panel to show; configureScheduleConfsListInterface runs
        // its own query when it fills the rows.
        long time = System.currentTimeMillis();

        List<ConferenceInfo> scheduledConfs = ConferenceControl.getInstance()
                .getConferencesByTime(time, false);

        // The pending intent that leads to the activity for scheduling a conference
        Intent startSchedulingConfIntent = new Intent(context,
                ConferenceWidget.class);
        // The broadcast is addressed to this class rather than to an activity, so onReceive
        // handles the tap and can check the login state first.
        startSchedulingConfIntent.setAction(ACTION_START_SCHEDULING_CONFS);

        // Every PendingIntent here uses request code 0. They stay distinct because each Intent has
        // a different action. FLAG_UPDATE_CURRENT lets a rebuilt intent replace the extras of an
        // existing one with the same action.
        PendingIntent piStartScheduling = PendingIntent
                .getBroadcast(context, 0, startSchedulingConfIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Bind button clicks for to the add conference button.
        v.setOnClickPendingIntent(R.id.widget_add_conf_layout,
                piStartScheduling);

        // The surrounding layout and the button both get the same intent, so a tap on either
        // starts scheduling.
        v.setOnClickPendingIntent(R.id.widget_add_conf_button,
                piStartScheduling);

        // A pending intent to refresh the widget
        Intent refreshIntent = new Intent(context, ConferenceWidget.class);

        refreshIntent.setAction(ACTION_REFRESH);

        PendingIntent piRefresh = PendingIntent.getBroadcast(context, 0,
                refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A tap on refresh returns to onReceive as ACTION_REFRESH, which rebuilds the whole
        // interface using the current time.
        v.setOnClickPendingIntent(R.id.widget_refresh_button, piRefresh);

        // Example: with zero upcoming conferences the no-conference panel is shown; with one or
        // more, the list panel is shown.
        if (scheduledConfs.size() > 0) {
            configureScheduleConfsListInterface(context, v, appWidgetManager,
                    widget);
        } else {
            // There are no upcoming conferences
            configureNoConfInterface(context, v, appWidgetManager, widget);
        }

    }

    /**
     * Shows only the no-conference panel and hides the initial panel, the entry list and the
     * title. Each visibility is set explicitly because the cached RemoteViews may still carry
     * VISIBLE from an earlier list update.
     */
    private void configureNoConfInterface(Context context,
                                          RemoteViews v,
                                          AppWidgetManager appWidgetManager,
                                          ComponentName widget) {
        v.setViewVisibility(R.id.widget_initial_interface,
                View.GONE);

        v.setViewVisibility(R.id.widget_no_conf_interface,
                View.VISIBLE);

        v.setViewVisibility(R.id.widget_conf_entries_list,
                View.GONE);

        v.setViewVisibility(R.id.widget_conf_title, View.GONE);

        appWidgetManager.updateAppWidget(widget, v);

    }

    /**
     * Format the given conference information
     *
     * @param context  The context
     * @param date     The date to format
     * @param duration The length of the conference in milliseconds
     * @return A String ready to show in the widget for the given conference
     */
    public final String formatConfPeriod(Context context,
                                         Date date,
                                         long duration) {
        // Get a calendar instance, this one will represent the day that the
        // conference starts
        Calendar calFrom = Calendar.getInstance();

        // The calendar instance that represents the date of the conference
        calFrom.setTime(date);

        // The current date
        Calendar today = Calendar.getInstance();

        // The conference date to show (starting date)
        String dateFrom;

        // The strings to show to inform the users if a conference
        // is tomorrow or today
        String TODAY = context.getString(R.string.today);
        // The today and tomorrow labels come from string resources, so they follow the device
        // language.
        String TOMORROW = context.getString(R.string.tomorrow);

        // The Year, in case of the date is not today or tomorrow
        int yearFrom = calFrom.get(Calendar.YEAR);
        // Today comes from a fresh Calendar in the default time zone, the same zone calFrom uses,
        // so the two day-of-year values can be compared directly.
        int yearToday = today.get(Calendar.YEAR);

        // The day of the year for the given conferences
        int yearDayFrom = calFrom.get(Calendar.DAY_OF_YEAR);

        // The day of the year today.
        int yearDayToday = today.get(Calendar.DAY_OF_YEAR);

        // Example within one year: if today is day 150, a conference on day 150 gets the today
        // label, one on day 151 gets the tomorrow label, and one on day 152 gets a date such as
        // 2013.05.25. The time, such as 13:30, is then appended after a space.
        if (yearFrom == yearToday) {
            if (yearDayFrom == yearDayToday) {
                dateFrom = TODAY;
            } else if (yearDayFrom == yearDayToday + 1) {
                dateFrom = TOMORROW;
            } else {
                dateFrom = dateFormat.format(date);
            }
        } else if (yearFrom == yearToday + 1 && yearDayFrom == 1
                && yearDayToday == today.getActualMaximum(Calendar.DAY_OF_YEAR)) {
            // The first day of next year, seen on the last day of this one
            dateFrom = TOMORROW;
        } else {
            // Reached for any other year pair. For example, a conference on day 1 of next year,
            // seen on day 364 of a 365-day year, shows a full date. The getActualMaximum check
            // above keeps the last-day case correct in a 366-day year too.
            dateFrom = dateFormat.format(date);
        }

        // Append the time information
        dateFrom += " " + dateTimeFormat.format(date);

        // Get the ending date of the conference
        Calendar calTo = Calendar.getInstance();

        // calTo starts at the conference start and is advanced by the length in whole seconds,
        // which gives the end moment compared below.
        calTo.setTime(date);
        // Set the calendar instance to the date the conference ends
        calTo.add(Calendar.SECOND, (int) duration / 1000);

        // The end date of the conference; it is computed but not shown
        String dateTo;
        // The year for the date of the conference
        int yearTo = calTo.get(Calendar.YEAR);

        // The day of the year conference ends
        int yearDayTo = calTo.get(Calendar.DAY_OF_YEAR);

        if (yearFrom != yearTo || yearDayTo != yearDayFrom) {
            if (yearDayTo - yearDayToday == 1) {
                dateTo = TOMORROW;
            } else {
                dateTo = dateFormat.format(calTo.getTime());
            }
        }

        // The result is only the start label plus its time, for example the tomorrow label
        // followed by 09:00.
        return (dateFrom);
    }

    /**
     * Configure the screen to show the conference entries list, this
     * shows just a list of entries from there users can navigate to
     * conference details.
     *
     * @param context          The context
     * @param v                Views for this widget
     * @param appWidgetManager The app widget Manager
     * @param widget           The ComponentName representing our widget.
     */
    private void configureScheduleConfsListInterface(Context context,
                                                     RemoteViews v,
                                                     AppWidgetManager appWidgetManager,
                                                     ComponentName widget) {
        // Switches to the list panel: the initial and no-conference panels are hidden, and the
        // list and its title are shown.
        v.setViewVisibility(R.id.widget_initial_interface, View.GONE);

        v.setViewVisibility(R.id.widget_no_conf_interface, View.GONE);

        v.setViewVisibility(R.id.widget_conf_entries_list, View.VISIBLE);

        v.setViewVisibility(R.id.widget_conf_title, View.VISIBLE);

        long time = System.currentTimeMillis();

        // The list is fetched again rather than passed in, so the rows reflect the store at this
        // moment. It is sorted in place before use, so the index i below is the display position.
        List<ConferenceInfo> scheduledConfs = ConferenceControl.getInstance()
                .getConferencesByTime(time, false);

        Collections.sort(scheduledConfs, confInfoCmp);

        // The count covers every upcoming conference, not just the displayed rows; for example,
        // five conferences show 5 alongside three rows.
        v.setTextViewText(R.id.widget_confs_count,
                String.valueOf(scheduledConfs.size()));

        // Clears rows left in the cached RemoteViews by an earlier update; without this, each
        // refresh would append another set.
        v.removeAllViews(R.id.widget_conf_entries_list);

        // Caps the rows at MAX_ENTRIES: with two conferences the loop runs twice, with ten it runs
        // three times.
        int numEntries = Math.min(MAX_ENTRIES, scheduledConfs.size());

        for (int i = 0; i < numEntries; i++) {

            // Each row is its own widget_conf_entry RemoteViews, nested into the list container.
            RemoteViews cv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_conf_entry);

            // The interval text is the start label from formatConfPeriod, built from the start
            // time in milliseconds and the conference length.
            cv.setTextViewText(R.id.widget_conf_entry_interval,
                    formatConfPeriod(context,
                            new Date(scheduledConfs.get(i)
                                    .getStartTime()), scheduledConfs
                                    .get(i).getLength()));
            cv.setTextViewText(R.id.widget_conf_entry_subject, scheduledConfs
                    .get(i).getSubject());
            // Add this entry to the list

            v.addView(R.id.widget_conf_entries_list, cv);

            // The pending intent that leads to the details of the conference
            Intent intentViewConf = new Intent(context, ConferenceWidget.class);
            // Set the action to be able to receive this pending intent
            intentViewConf.setAction(ACTION_START_VIEWING_DETAILS_BASE + i);

            // Add the extra so that our broadcast receiver can use this ID to load
            // the correct conference: its local id, which stays right when the list shifts.
            intentViewConf.putExtra("confID", scheduledConfs.get(i).getId());

            // The per-row action (the base plus the row index, such as start_viewing_0) keeps the
            // row PendingIntents distinct, because extras are ignored when the system matches
            // them. Without it, all rows would share one intent, and FLAG_UPDATE_CURRENT would
            // leave every row holding the last conference id.
            PendingIntent piViewConf = PendingIntent.getBroadcast(context, 0,
                    intentViewConf, PendingIntent.FLAG_UPDATE_CURRENT);

            // The tap is bound to this row's widget_conf_entry view and sends the row's own
            // broadcast.
            cv.setOnClickPendingIntent(R.id.widget_conf_entry, piViewConf);

        }

        // Ask the widget manager to update our widget
        appWidgetManager.updateAppWidget(widget, v);
    }

    /**
     * Handles the intents for refreshing the list or starting an activity
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The intent action that we want to process
        String action = intent.getAction();

        // Every broadcast to this receiver is logged at debug level, including the system's own
        // widget actions.
        Log.d("ConfencenWidget", "Received action: " + action);

        // Refresh builds the same ComponentName and manager that onUpdate receives from the
        // system, then follows the same configureInterface path.
        if (ACTION_REFRESH.equals(action)) {
            ComponentName widget =
                    new ComponentName(context, ConferenceWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews v = getRemoteViews(context);
            configureInterface(context, v, manager, widget);
        } else if (ACTION_START_SCHEDULING_CONFS.equals(action)) {
            // The user pressed the add conference button
            if (LoginControl.getInstance().isLogin()) {
                // FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
                // activity. SINGLE_TOP avoids stacking a second edit screen when one is already on
                // top.
                Intent scheduleConfIntent = new Intent(context,
                        ConferenceEditActivity.class);

                scheduleConfIntent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                scheduleConfIntent.putExtra("requestOriginator", 2);

                scheduleConfIntent.putExtra("requestCode", 2);

                context.startActivity(scheduleConfIntent);
            } else {
                // With no user logged in, the back2home broadcast is sent before SplashActivity
                // starts. redirectAfterLogin 1 and requestOriginator 2 are passed along to
                // describe the pending scheduling request.
                Intent intentLogin = new Intent(context, SplashActivity.class);
                Intent appFinishIntent = new Intent("com.dorvonor.mmeeting.back2home.activity");
                context.sendBroadcast(appFinishIntent);
                intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentLogin.putExtra("requestOriginator", 2);
                intentLogin.putExtra("redirectAfterLogin", 1);
                context.startActivity(intentLogin);

            }

        } else if (action.startsWith(ACTION_START_VIEWING_DETAILS_BASE)) {
            // Any action starting with the base is accepted, and the row-index suffix is never
            // parsed; the conference is identified by the confID extra instead.
            if (LoginControl.getInstance().isLogin()) {
                Intent resultIntent = new Intent(context,
                        ConferenceDetailActivity.class);

                resultIntent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                resultIntent.putExtra("requestOriginator", 2);
                // Get the list of conferences, in the order the widget shows them
                long time = System.currentTimeMillis();
                // The conferences are queried and sorted the same way as when the rows were built,
                // then matched by id. If the conference is no longer upcoming, or the extra was
                // missing and the default -1 is used, nothing matches and no activity starts.
                List<ConferenceInfo> scheduledConfs = ConferenceControl
                        .getInstance().getConferencesByTime(time, false);
                Collections.sort(scheduledConfs, confInfoCmp);

                // Get the ID of the conference to show details: its local id.
                int id = intent.getIntExtra("confID", -1);

                for (ConferenceInfo info : scheduledConfs) {
                    if (info.getId() == id) {
                        // The chosen ConferenceInfo reaches the detail activity through the static
                        // PhoneGolbal.editConference, so it must be set before startActivity. A
                        // duplicated id would set it and start the activity once per match.
                        PhoneGolbal.editConference = info;
                        context.startActivity(resultIntent);
                    }
                }
            } else {

                Intent intentLogin = new Intent(context, SplashActivity.class);
                Intent appFinishIntent = new Intent("com.dorvonor.mmeeting.back2home.activity");
                context.sendBroadcast(appFinishIntent);
                intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentLogin.putExtra("requestOriginator", 2);
                // The logged-out path forwards the raw confID with redirectAfterLogin 2, so the
                // splash screen receives the id rather than a resolved ConferenceInfo.
                intentLogin.putExtra("redirectAfterLogin", 2);
                int id = intent.getIntExtra("confID", -1);
                intentLogin.putExtra("confID", id);
                context.startActivity(intentLogin);

            }
        } else {
            // Standard widget broadcasts such as APPWIDGET_UPDATE fall through to
            // AppWidgetProvider, which dispatches them to onUpdate.
            super.onReceive(context, intent);
        }

    }

    /**
     * Send the given broadcast
     *
     * @param context The application context to use to send this broadcast
     * @param intent  The intent to send.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * Builds an explicit broadcast to this class with the given action. For example,
     * sendBroadcast(context, ACTION_REFRESH) rebuilds the widget through onReceive.
     */
    public static void sendBroadcast(Context context, String action) {
        Intent broadcast = new Intent(context, ConferenceWidget.class);
        broadcast.setAction(action);
        context.sendBroadcast(broadcast);
    }

}
