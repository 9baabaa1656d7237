package com.telbevio.notify.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import com.telbevio.notify.NotificationService;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Host stand-in for the Android system around the app, which Robolectric leaves to its caller:
 * binds the notification listener and posts notifications to it, creates and destroys the
 * services the app starts and stops, collects what the speech engine (SpeechEngine) says, and
 * plays the media player (each sound lasts half a second). It plays the user answering the app's
 * speech recognizer (answers), the messaging apps receiving replies (replies) and the phone's call
 * state (phone; with Telecom as shadow, a ringing call the app answers goes off hook). Everything
 * the app does with them is the app's own code.
 */
public class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    public NotificationService listener;
    /** What the engine has spoken, in order. */
    public final List<String> spoken = new ArrayList<>();
    /** The sounds the media player was given to play, in order. */
    public final List<String> sounds = new ArrayList<>();
    /** Uncaught exceptions that reached the runtime's default handler (Android would end the process). */
    public final List<Throwable> crashes = new ArrayList<>();
    /**
     * What the user says, in order, each time the app's speech recognizer listens; when none is
     * left, the user is silent and the recognizer reports ERROR_SPEECH_TIMEOUT.
     */
    public final Deque<String> answers = new ArrayDeque<>();
    /** The answers the recognizer has heard, in order. */
    public final List<String> heard = new ArrayList<>();
    /** The texts sent through the reply action of the notifications posted by post, in order. */
    public final List<String> replies = new ArrayList<>();

    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Map<TextToSpeech, Integer> engines = new IdentityHashMap<>();
    /** Services the system keeps bound: stopSelf ends only their started state. */
    private final Set<Class<?>> bound = new HashSet<>();
    /** Notifications the app posted that the listener has been told of. */
    private final Set<Notification> told = Collections.newSetFromMap(new IdentityHashMap<>());
    private int nextId = 1;
    /** The recognizer's request last answered (or left unanswered). */
    private Intent listening;
    private int answeredCalls;
    private Contacts contacts;

    public Device() {
        // Android's runtime has a default handler for uncaught exceptions before the app starts.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Normal (install-time) permissions of the manifest are granted when the app is installed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // A phone's volumes as it ships: each stream at half its range.
        AudioManager audio = app.getSystemService(AudioManager.class);
        for (int stream : new int[] {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM}) {
            audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) / 2, 0);
        }
        // A speech recognition service is installed; Robolectric's SpeechRecognizer hears what answers holds.
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.RecognitionService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                replies.add(results == null ? null : String.valueOf(results.getCharSequence("reply")));
            }
        }, new IntentFilter("reply"));
    }

    /** Adds a contact with a phone number to the phone's contacts (see Contacts). */
    public void addContact(String name, String number) {
        if (contacts == null) {
            ProviderInfo info = new ProviderInfo();
            info.authority = ContactsContract.AUTHORITY;
            contacts = Robolectric.buildContentProvider(Contacts.class).create(info).get();
        }
        contacts.numbers.put(name, number);
    }

    /**
     * The phone's call state becomes state (TelephonyManager.EXTRA_STATE_*): the system broadcasts
     * it to the apps holding READ_PHONE_STATE, without the number (that needs READ_CALL_LOG). It
     * arrives when the system next runs.
     */
    public void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state),
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Grants notification access and binds NotificationService as Android does for a listener. */
    public NotificationService bindListener() {
        ComponentName name = new ComponentName(app, NotificationService.class);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(name, true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", name.flattenToString());
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        running.put(NotificationService.class, controller);
        bound.add(NotificationService.class);
        listener = controller.get();
        // Notifications posted before the listener was connected are not delivered to it.
        told.addAll(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications());
        listener.onListenerConnected();
        run();
        return listener;
    }

    /** Posts a message notification of package pkg to the bound listener, then lets the system run. */
    public StatusBarNotification post(String pkg, String title, String text) {
        StatusBarNotification sbn = message(pkg, title, text);
        post(sbn);
        return sbn;
    }

    /**
     * A message notification of package pkg. Like a messaging app's, it carries a reply action with
     * a RemoteInput for wearables, whose PendingIntent broadcasts the reply with action "reply"
     * (see replies).
     */
    public StatusBarNotification message(String pkg, String title, String text) {
        int id = nextId++;
        PendingIntent replyIntent = PendingIntent.getBroadcast(app, id, new Intent("reply"), PendingIntent.FLAG_MUTABLE);
        Notification.Action reply = new Notification.Action.Builder(null, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("reply").setLabel("Reply").build()).build();
        Notification notification = new Notification.Builder(app, "messages")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setTicker(title + ": " + text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .extend(new Notification.WearableExtender().addAction(reply))
                .build();
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0,
                notification, UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
    }

    /** Posts the notifications one right after the other, then lets the system run. */
    public void post(StatusBarNotification... notifications) {
        for (StatusBarNotification sbn : notifications) {
            shadowOf(listener).addActiveNotification(sbn);
            listener.onNotificationPosted(sbn);
        }
        run();
    }

    /**
     * Lets the system run until the app has been quiet for two seconds (at most two minutes). The
     * looper's clock and the wall clock (which the app reads through new Date()) advance together.
     */
    public void run() {
        run(0);
    }

    /** Lets the system run for at least the given time, then until the app is quiet. */
    public void run(long atLeastMillis) {
        int quiet = 0;
        long start = System.currentTimeMillis();
        for (int step = 1; step <= 1200 && (quiet < 20 || step * 100L <= atLeastMillis); step++) {
            boolean busy = serve();
            ShadowLooper.idleMainLooper();
            busy |= serve();
            busy |= running.keySet().stream().anyMatch(c -> !bound.contains(c));
            quiet = busy ? 0 : quiet + 1;
            long behind = start + step * 100L - System.currentTimeMillis();
            try {
                if (behind > 0) Thread.sleep(behind);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // what that idle started (a service, an utterance) is served before the run can end
            if (serve()) quiet = 0;
        }
    }

    /** One round of the system's work; true when something happened. */
    @SuppressWarnings("unchecked")
    private boolean serve() {
        boolean busy = false;
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
            if (shadowOf(controller.get()).isStoppedBySelf() && !bound.contains(controller.get().getClass())) {
                running.values().remove(controller);
                controller.destroy();
                busy = true;
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = running.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    running.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, nextId++);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            for (Class<?> type : new ArrayList<>(running.keySet())) {
                if (type.getName().equals(intent.getComponent().getClassName()) && !bound.contains(type)) {
                    running.remove(type).destroy();
                    busy = true;
                }
            }
        }
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer != null && !shadowOf(recognizer).isDestroyed() && shadowOf(recognizer).getLastRecognizerIntent() != listening) {
            listening = shadowOf(recognizer).getLastRecognizerIntent();
            if (answers.isEmpty()) {
                shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            } else {
                String words = answers.remove();
                heard.add(words);
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
                shadowOf(recognizer).triggerOnResults(results);
            }
            busy = true;
        }
        if (Telecom.answered > answeredCalls) {
            answeredCalls++;
            phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
            busy = true;
        }
        // The system tells the bound listener of each notification that the app itself posts.
        if (listener != null) {
            for (StatusBarNotification sbn : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
                if (told.add(sbn.getNotification())) {
                    listener.onNotificationPosted(sbn);
                    busy = true;
                }
            }
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && !engines.containsKey(tts)) {
            engines.put(tts, 0);
        }
        for (Map.Entry<TextToSpeech, Integer> engine : engines.entrySet()) {
            List<String> said = shadowOf(engine.getKey()).getSpokenTextList();
            if (said.size() > engine.getValue()) {
                spoken.addAll(said.subList(engine.getValue(), said.size()));
                engine.setValue(said.size());
                busy = true;
            }
        }
        return busy;
    }
}
