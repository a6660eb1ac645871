// Stand-in for the IDE's dialogs: the yes/no dialog is asked on the console.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project

object Messages {
  const val YES = 0

  fun showYesNoDialog(project: Project?, message: String, title: String, icon: Any?): Int {
    println("$title\n$message\n[y/n]")
    return if (readLine()?.trim() == "y") YES else 1
  }
}
