/*
 * Update-info completion listener whose onComplete ignores the task and its result.
 */
package com.braderel.activity

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

object ImmediateUpdateCompleteListener : OnCompleteListener<AppUpdateInfo> {
    override fun onComplete(task: Task<AppUpdateInfo>) {

    }
}
