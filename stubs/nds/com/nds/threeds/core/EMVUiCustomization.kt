// Stand-in for the 3-D Secure SDK, which no registry serves: how the challenge screens look.
package com.nds.threeds.core

class EMVUiCustomization {
  private var theme = 0
  private val toolbar = Toolbar()

  fun setTheme(theme: Int) {
    this.theme = theme
  }

  fun toolbar() = toolbar

  class Toolbar {
    private var headerText: String? = null

    fun setHeaderText(headerText: String) {
      this.headerText = headerText
    }
  }
}
