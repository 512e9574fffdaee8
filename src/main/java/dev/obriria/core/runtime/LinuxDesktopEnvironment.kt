/*
 * Works out which Linux desktop the process runs under. It reads XDG_CURRENT_DESKTOP once and
 * matches its entries against GNOME and KDE. Any other value, and an unset variable, map to Other.
 */
package dev.obriria.core.runtime

/**
 * The Linux desktop environment this process runs under, as far as window decorations depend
 * on it.
 */
public enum class LinuxDesktopEnvironment {
    Gnome,
    KDE,

    /** Any other desktop, or none. */
    Other,
    ;

    public companion object {
        /** Resolved once from `XDG_CURRENT_DESKTOP`; the environment of a process does not change. */
        public val current: LinuxDesktopEnvironment by lazy { fromXdgCurrentDesktop(System.getenv("XDG_CURRENT_DESKTOP")) }

        // The variable is a colon-separated list such as `ubuntu:GNOME`; any entry may name the desktop.
        internal fun fromXdgCurrentDesktop(value: String?): LinuxDesktopEnvironment {
            // Entries are trimmed and upper-cased, so "kde" and " GNOME" both match. A null or
            // empty value yields one empty name, which gives Other.
            val names = value.orEmpty().split(':').map { it.trim().uppercase() }
            // GNOME is tested first, so a list naming both desktops resolves to Gnome.
            return when {
                "GNOME" in names -> Gnome
                "KDE" in names -> KDE
                else -> Other
            }
        }
    }
}
