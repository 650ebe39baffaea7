/*
 * Shows a list of authentication methods and stores the one the user picks on the activity. SMB
 * candidates get only anonymous and username/password; other services also get a token option.
 * Picking a method clears any pairing and secret before the new method is stored, then re-renders
 * the screen.
 */
package com.lorbelio.fcemulator.android

import android.app.AlertDialog

                final class ServerConnectionAuthenticationChooser(private val candidate: ServerConnectionCandidate, private val activity: ServerConnectionActivity) :
                    () -> Unit {
                    override fun invoke() {
                        // The options array is built in the same order as the labels, so the
                        // clicked index maps straight back to its option code.
                        val options = if (candidate.service == ServerConnectionService.SMB)
                            arrayOf("none", "basic")
                        else arrayOf("none", "basic", "bearer")
                        activity.present(
                            AlertDialog.Builder(activity)
                                .setTitle(activity.t("认证方式", "Authentication"))
                                .setItems(
                                    options.map { value ->
                                        when (value) {
                                            "none" -> activity.t("匿名 / 访客", "Anonymous / guest")
                                            "basic" -> activity.t("用户名和密码", "Username and password")
                                            else -> "Token"
                                        }
                                    }.toTypedArray()
                                ) { _, index ->
                                    activity.clearPaired()
                                    // The secret is cleared so a password or token entered for the
                                    // previous method is not kept under the new one.
                                    activity.clearSecret()
                                    activity.authentication = options[index]
                                    activity.render()
                                }
                        )
                    }
                }
