/*
 * The owner process registers a callback under a session id and sends start, render, close, stop
 * or select commands, and every other process that has registered the receiver runs them on its
 * RewardCapsuleHost. That host's callbacks go back through EventRelay as event broadcasts, which
 * the owner's process matches by session id and delivers through AsyncExecutor.runOnMain. The
 * receiver is registered lazily, once per process, by the first command sent, so a process hears
 * nothing before it has sent one. The sender pid on each broadcast lets receivers drop their own.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a reward capsule in another process of the app, where a provider may show its ad. Commands
 * and the remote host's events travel as broadcasts limited to this app; each process ignores its
 * own, so in a single process the remote side stays silent.
 */
final class RewardCapsuleProcessBridge {

    interface OwnerCallback {
        void onRemoteHostAttached(RemoteEvent event);

        void onRemoteHostClick(RemoteEvent event);

        void onRemoteHostResumed(RemoteEvent event);

        void onRemoteHostPaused(RemoteEvent event);

        void onRemoteCloseResult(RemoteEvent event, boolean accepted, String reason);
    }

    /** Where a remote capsule is shown. */
    static final class RemoteEvent {
        /**
         * Taken from the broadcast's sender pid, which onReceive already guarantees is present.
         */
        final int remotePid;
        final String remoteProcessName;
        final String remoteActivityName;

        RemoteEvent(int remotePid, String remoteProcessName, String remoteActivityName) {
            this.remotePid = remotePid;
            this.remoteProcessName = remoteProcessName;
            this.remoteActivityName = remoteActivityName;
        }
    }

    private static final String ACTION_COMMAND = "com.tapsdk.tapad.reward_capsule.COMMAND";
    private static final String ACTION_EVENT = "com.tapsdk.tapad.reward_capsule.EVENT";
    private static final String EXTRA_SESSION = "session";
    private static final String EXTRA_SENDER_PID = "sender_pid";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_PAYLOAD = "payload";
    private static final String EXTRA_PROCESS = "process";
    private static final String EXTRA_ACTIVITY = "activity";
    private static final String EXTRA_ACCEPTED = "accepted";
    private static final String EXTRA_REASON = "reason";

    private static final RewardCapsuleProcessBridge INSTANCE = new RewardCapsuleProcessBridge();

    /**
     * Maps session id to owner callback; concurrent so owners can come and go while broadcasts are
     * being matched.
     */
    private final Map<String, OwnerCallback> owners = new ConcurrentHashMap<>();
    /**
     * Set once by ensureReceiver under its lock; nothing in this class unregisters it.
     */
    private BroadcastReceiver receiver;

    static RewardCapsuleProcessBridge getInstance() {
        return INSTANCE;
    }

    void registerOwner(String sessionId, OwnerCallback owner) {
        owners.put(sessionId, owner);
    }

    void unregisterOwner(String sessionId) {
        owners.remove(sessionId);
    }

    void startRemote(Context context, String sessionId) {
        command(context, sessionId, "start", null);
    }

    void renderRemote(Context context, String sessionId, JSONObject payload) {
        command(context, sessionId, "render", payload);
    }

    void closeRemote(Context context, String sessionId) {
        command(context, sessionId, "close", null);
    }

    void stopRemote(Context context, String sessionId) {
        command(context, sessionId, "stop", null);
    }

    /** Tells the other processes which process hosts the session; the others stop their capsule. */
    void selectHost(Context context, String sessionId, int processId) {
        // If this process is the host, every other process is told to stop; otherwise each
        // receiver stops unless its own pid is named. Example: owner 100 selects 200, so 200 keeps
        // its capsule while 300 stops, and the owner never receives its own broadcast.
        command(context, sessionId, processId == Process.myPid() ? "stop" : "select:" + processId, null);
    }

    private void command(Context context, String sessionId, String type, JSONObject payload) {
        // With no context the command is dropped silently.
        if (context == null) return;
        // Registers the receiver before sending, so replies to this command can be heard.
        ensureReceiver(context);
        // setPackage keeps the broadcast within this app's package; the payload travels as JSON
        // text and is absent when null.
        context.sendBroadcast(new Intent(ACTION_COMMAND).setPackage(context.getPackageName())
                .putExtra(EXTRA_SESSION, sessionId)
                .putExtra(EXTRA_SENDER_PID, Process.myPid())
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_PAYLOAD, payload == null ? null : payload.toString()));
    }

    private synchronized void ensureReceiver(Context context) {
        if (receiver != null) return;
        // The receiver is registered on the application context, which also serves as the context
        // that remote commands run with.
        Context app = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context received, Intent intent) {
                // Drops this process's own broadcasts; a broadcast without a sender pid defaults
                // to this pid and is dropped too.
                if (intent.getIntExtra(EXTRA_SENDER_PID, Process.myPid()) == Process.myPid()) return;
                if (ACTION_COMMAND.equals(intent.getAction())) {
                    onRemoteCommand(app, intent);
                } else {
                    onRemoteEvent(intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_COMMAND);
        filter.addAction(ACTION_EVENT);
        // From Android 13 a runtime receiver must state its export flag; this one is registered as
        // not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /** This process hosts a capsule for an owner in another process. */
    private void onRemoteCommand(Context app, Intent intent) {
        String sessionId = intent.getStringExtra(EXTRA_SESSION);
        // A missing type reads as "null" and falls to the default branch, which stops this
        // process's capsule for the session.
        String type = String.valueOf(intent.getStringExtra(EXTRA_TYPE));
        RewardCapsuleHost host = RewardCapsuleHost.getInstance();
        switch (type) {
            case "start":
                // The capsule starts on the Activity this process reports as resumed and reports
                // back through an EventRelay bound to the session.
                Activity activity = AndroidLifecycleHost.getInstance().resumedActivity();
                host.start(app, sessionId, activity, new EventRelay(app, sessionId));
                break;
            case "render":
                host.render(app, sessionId, parse(intent.getStringExtra(EXTRA_PAYLOAD)));
                break;
            case "close":
                host.close(app, sessionId);
                break;
            default:
                // "stop", or a host selected in another process.
                if (!type.equals("select:" + Process.myPid())) host.stop(app, sessionId);
                break;
        }
    }

    private void onRemoteEvent(Intent intent) {
        // Looks the owner up before posting, so an owner unregistered afterwards still receives
        // this event; unknown sessions are dropped.
        OwnerCallback owner = owners.get(String.valueOf(intent.getStringExtra(EXTRA_SESSION)));
        if (owner == null) return;
        RemoteEvent event = new RemoteEvent(intent.getIntExtra(EXTRA_SENDER_PID, 0),
                intent.getStringExtra(EXTRA_PROCESS), intent.getStringExtra(EXTRA_ACTIVITY));
        String type = String.valueOf(intent.getStringExtra(EXTRA_TYPE));
        // Owner callbacks are posted through AsyncExecutor.runOnMain; unknown event types are
        // ignored.
        AsyncExecutor.runOnMain(() -> {
            switch (type) {
                case "attached": owner.onRemoteHostAttached(event); break;
                case "click": owner.onRemoteHostClick(event); break;
                case "resumed": owner.onRemoteHostResumed(event); break;
                case "paused": owner.onRemoteHostPaused(event); break;
                case "close_result":
                    // A close result without the accepted extra counts as refused.
                    owner.onRemoteCloseResult(event, intent.getBooleanExtra(EXTRA_ACCEPTED, false),
                            intent.getStringExtra(EXTRA_REASON));
                    break;
                default: break;
            }
        });
    }

    private static JSONObject parse(String payload) {
        try {
            // A null payload becomes an empty object, and malformed JSON also yields an empty
            // object rather than an error.
            return new JSONObject(payload == null ? "{}" : payload);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Sends a locally hosted capsule's events back to the owner's process. */
    private static final class EventRelay implements RewardCapsuleHost.Callback {
        private final Context app;
        private final String sessionId;

        EventRelay(Context app, String sessionId) {
            this.app = app;
            this.sessionId = sessionId;
        }

        /**
         * Events carry the host's process and Activity names and this pid; only close results
         * carry a real accepted flag and reason, and the others send false and an empty reason.
         */
        private void send(String type, RewardCapsuleHost.HostEvent event, boolean accepted, String reason) {
            app.sendBroadcast(new Intent(ACTION_EVENT).setPackage(app.getPackageName())
                    .putExtra(EXTRA_SESSION, sessionId)
                    .putExtra(EXTRA_SENDER_PID, Process.myPid())
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_PROCESS, event.processName)
                    .putExtra(EXTRA_ACTIVITY, event.activityName)
                    .putExtra(EXTRA_ACCEPTED, accepted)
                    .putExtra(EXTRA_REASON, reason));
        }

        @Override public void onHostAttached(RewardCapsuleHost.HostEvent event) { send("attached", event, false, ""); }
        @Override public void onHostClick(RewardCapsuleHost.HostEvent event) { send("click", event, false, ""); }
        @Override public void onHostResumed(RewardCapsuleHost.HostEvent event) { send("resumed", event, false, ""); }
        @Override public void onHostPaused(RewardCapsuleHost.HostEvent event) { send("paused", event, false, ""); }

        @Override
        public void onCloseResult(RewardCapsuleHost.HostEvent event, boolean accepted, String reason) {
            send("close_result", event, accepted, reason);
        }
    }
}
