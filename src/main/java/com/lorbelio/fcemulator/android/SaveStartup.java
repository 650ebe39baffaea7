/*
 * Decides at startup whether a saved checkpoint exists, whether to load it into the core, and how
 * to report one that cannot be used. prepare reads the local checkpoint first and asks for a
 * remote one only when none is local. A Capability supplies all reading, decoding, loading and
 * messaging, while RestartSavePolicy is configured before any decoding starts. A failure while
 * decoding, loading or adopting is caught and returned as a rejected Plan instead of being thrown.
 */
package com.lorbelio.fcemulator.android;

public final class SaveStartup {
    interface Capability {
        byte[] readLocalCheckpoint() throws Exception;

        default byte[] loadRemoteCheckpoint(StringBuilder status) throws Exception {
            return null;
        }

        byte[] decodeAndValidate(byte[] compressed) throws Exception;

        boolean loadState(byte[] state) throws Exception;

        default boolean remoteRestoreForcesStateLoad() {
            return false;
        }

        default void onStateLoaded(byte[] state) throws Exception {
        }

        default void adoptEmbeddedPersistence(byte[] compressed) throws Exception {
        }

        String incompatibleMessage();

        default void onIncompatibleCheckpoint() throws Exception {
        }

        /**
         * Separates messages with a newline, so the first message added gets no leading separator;
         * a null builder is ignored.
         */
        default void appendRecovery(StringBuilder status, String message) {
            if (status != null) {
                if (status.length() > 0) {
                    status.append('\n');
                }
                status.append(message);
            }
        }

        default boolean localCheckpointExists(byte[] local) {
            return local != null;
        }
    }

    /**
     * prepare returns one of three shapes: nothing available, available with or without a load, or
     * available and rejected.
     */
    public static final class Plan {
        final boolean checkpointAvailable;
        final boolean stateLoaded;
        final boolean checkpointRejected;

        Plan(boolean checkpointAvailable, boolean stateLoaded,
             boolean checkpointRejected) {
            this.checkpointAvailable = checkpointAvailable;
            this.stateLoaded = stateLoaded;
            this.checkpointRejected = checkpointRejected;
        }
    }

    private SaveStartup() {
    }

    static Plan prepare(boolean localRestoreRequested,
                        RestartSavePolicy restartSavePolicy,
                        Capability capability,
                        StringBuilder importantStatus) throws Exception {
        byte[] local = capability.readLocalCheckpoint();
        boolean remote = false;
        if (local == null) {
            local = capability.loadRemoteCheckpoint(importantStatus);
            remote = local != null;
        }
        // When the local read was null, localCheckpointExists sees the remote bytes instead, and
        // the policy is set before the bytes are validated.
        restartSavePolicy.configure(localRestoreRequested,
                capability.localCheckpointExists(local));
        if (local == null) return new Plan(false, false, false);
        try {
            byte[] state = capability.decodeAndValidate(local);
            boolean loaded = false;
            // A remote checkpoint is loaded only when the capability opts in; otherwise it is
            // validated and adopted but no state is loaded.
            if (localRestoreRequested
                    || (remote && capability.remoteRestoreForcesStateLoad())) {
                if (!capability.loadState(state)) {
                    throw new IllegalStateException("core rejected checkpoint");
                }
                capability.onStateLoaded(state);
                loaded = true;
            }
            capability.adoptEmbeddedPersistence(local);
            return new Plan(true, loaded, false);
        } catch (Throwable error) {
            capability.onIncompatibleCheckpoint();
            restartSavePolicy.checkpointCommittedOrLoaded();
            if (importantStatus != null) {
                capability.appendRecovery(importantStatus,
                        capability.incompatibleMessage());
            }
            return new Plan(true, false, true);
        }
    }
}
