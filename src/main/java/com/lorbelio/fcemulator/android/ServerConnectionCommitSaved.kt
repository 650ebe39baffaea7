/*
 * Saves a verified connection through ServerConfig. A supplemental screen that is no longer in the
 * foreground, or has been closed, refuses to save and throws a CANCELLED error instead.
 */
package com.lorbelio.fcemulator.android

                final class ServerConnectionCommitSaved(private val activity: ServerConnectionActivity) :
                    (ServerConnectionVerified) -> ServerConfig {
                    override fun invoke(verified: ServerConnectionVerified): ServerConfig {
                        // A supplemental connection that has left the foreground is not saved.
                        if (activity.supplemental && (!activity.foreground || activity.closed)) {
                            throw ServerConnectionException(
                                ServerConnectionException.Reason.CANCELLED,
                                "连接已离开前台，未保存。",
                            )
                        }
                        return ServerConfig.commitVerifiedConnection(activity.applicationContext, verified)
                    }
                }
