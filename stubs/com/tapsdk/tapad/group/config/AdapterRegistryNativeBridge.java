// Stand-in for the native core's adapter registry (the Rust library is not part of this program).
// A session asks for each network to be initialized, publishes a network whose initialization
// succeeded, cleans up one that failed (reason 10), and counts them to a terminal batch.
package com.tapsdk.tapad.group.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdapterRegistryNativeBridge {

    static final int INITIALIZE = 1;
    static final int PUBLISH = 2;
    static final int CLEANUP = 3;
    static final int CLEANUP_PUBLISHED = 5;
    static final int REASON_INIT_FAILED = 10;
    static final int REASON_CLOSED = 11;

    private AdapterRegistryNativeBridge() {
    }

    public static final class Fact {
        final int networkId;
        final String pinnedPartnerVersion;
        final String actualPartnerVersion;

        public Fact(int networkId, String pinnedPartnerVersion, String actualPartnerVersion) {
            this.networkId = networkId;
            this.pinnedPartnerVersion = pinnedPartnerVersion == null ? "" : pinnedPartnerVersion;
            this.actualPartnerVersion = actualPartnerVersion == null ? "" : actualPartnerVersion;
        }
    }

    static final class Command {
        final int command;
        final int networkId;
        final int lifecycleToken;
        final int reason;
        private final boolean partnerVersionAdvisory;

        Command(int command, int networkId, int lifecycleToken, int reason, boolean partnerVersionAdvisory) {
            this.command = command;
            this.networkId = networkId;
            this.lifecycleToken = lifecycleToken;
            this.reason = reason;
            this.partnerVersionAdvisory = partnerVersionAdvisory;
        }

        boolean hasPartnerVersionAdvisory() {
            return partnerVersionAdvisory;
        }
    }

    static final class CommandBatch {
        final List<Command> commands;
        final int readyCount;
        final int failedCount;
        final int unavailableCount;
        final boolean terminal;

        CommandBatch(List<Command> commands, int readyCount, int failedCount, int unavailableCount, boolean terminal) {
            this.commands = Collections.unmodifiableList(commands);
            this.readyCount = readyCount;
            this.failedCount = failedCount;
            this.unavailableCount = unavailableCount;
            this.terminal = terminal;
        }
    }

    static final class RegistryException extends Exception {
        final int status;

        RegistryException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Starts a session: one initialize command per network, in the order given. */
    static Session begin(List<Fact> facts) throws RegistryException {
        if (facts == null || facts.isEmpty()) {
            throw new RegistryException(-9503, "no ad network to initialize");
        }
        return new Session(facts);
    }

    static final class Session {
        final CommandBatch initialCommands;
        /** lifecycle token -> network id, for networks still initializing. */
        private final Map<Integer, Integer> pending = new LinkedHashMap<>();
        private final List<Integer> published = new ArrayList<>();
        private final int total;
        private int failed;
        private boolean ended;

        private Session(List<Fact> facts) throws RegistryException {
            total = facts.size();
            List<Command> commands = new ArrayList<>();
            int token = 1;
            for (Fact fact : facts) {
                if (pending.containsValue(fact.networkId)) {
                    throw new RegistryException(-9501, "network " + fact.networkId + " given twice");
                }
                boolean advisory = !fact.pinnedPartnerVersion.isEmpty() && !fact.actualPartnerVersion.isEmpty()
                        && !fact.pinnedPartnerVersion.equals(fact.actualPartnerVersion);
                pending.put(token, fact.networkId);
                commands.add(new Command(INITIALIZE, fact.networkId, token++, 0, advisory));
            }
            initialCommands = batch(commands);
        }

        /** The result of one network's initialization: publish it, or clean it up. */
        synchronized CommandBatch apply(int lifecycleToken, boolean succeeded) throws RegistryException {
            if (ended) {
                throw new RegistryException(-9507, "registry session has ended");
            }
            Integer networkId = pending.remove(lifecycleToken);
            if (networkId == null) {
                throw new RegistryException(-9506, "unknown or finished lifecycle token " + lifecycleToken);
            }
            Command command;
            if (succeeded) {
                published.add(networkId);
                command = new Command(PUBLISH, networkId, lifecycleToken, 0, false);
            } else {
                failed++;
                command = new Command(CLEANUP, networkId, lifecycleToken, REASON_INIT_FAILED, false);
            }
            return batch(Collections.singletonList(command));
        }

        synchronized void abort() {
            ended = true;
            pending.clear();
            published.clear();
        }

        /** Ends the session and cleans up every published network. */
        synchronized CommandBatch close() throws RegistryException {
            if (ended) {
                throw new RegistryException(-9507, "registry session has ended");
            }
            ended = true;
            List<Command> commands = new ArrayList<>();
            for (int networkId : published) {
                commands.add(new Command(CLEANUP_PUBLISHED, networkId, 0, REASON_CLOSED, false));
            }
            published.clear();
            pending.clear();
            return new CommandBatch(commands, 0, failed, 0, true);
        }

        private CommandBatch batch(List<Command> commands) {
            int ready = published.size();
            return new CommandBatch(new ArrayList<>(commands), ready, failed, 0, ready + failed == total);
        }
    }
}
