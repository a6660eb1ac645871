// Stand-in for the IDE platform's three-valued answer.
package com.intellij.util

enum class ThreeState { YES, NO, UNSURE }
