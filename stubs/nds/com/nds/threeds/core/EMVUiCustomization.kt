// Stand-in for the 3-D Secure SDK, which no registry serves: how the challenge screens look.
package com.nds.threeds.core

class EMVUiCustomization {
  var theme: Int = 0
    private set
  private val toolbar = Toolbar()

  fun setTheme(theme: Int) {
    this.theme = theme
  }

  fun toolbar() = toolbar

  class Toolbar {
    var headerText: String? = null
      private set

    fun setHeaderText(headerText: String) {
      this.headerText = headerText
    }
  }
}
