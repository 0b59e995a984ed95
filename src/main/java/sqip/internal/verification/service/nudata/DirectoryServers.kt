package sqip.internal.verification.service.nudata

import com.nds.threeds.widget.DsConfig

/** A card network's 3-D Secure directory server; one without a CA certificate is not used. */
internal data class DirectoryServer(val id: String, val name: String, val caCert: String?)

internal object DirectoryServers {
  fun getAllDirectoryServers() = listOf(
    DirectoryServer("A000000003", "Visa", "visa-ds-root-ca"),
    DirectoryServer("A000000004", "Mastercard", "mastercard-ds-root-ca"),
    DirectoryServer("A000000025", "American Express", "amex-ds-root-ca"),
    DirectoryServer("A000000152", "Discover", null)
  )
}

internal val emvDirServerMapper: (DirectoryServer) -> DsConfig.DirectoryServer = {
  DsConfig.DirectoryServer(it.id, it.caCert!!)
}
