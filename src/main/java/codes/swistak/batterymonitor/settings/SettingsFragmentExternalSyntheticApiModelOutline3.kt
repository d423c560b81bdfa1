package codes.swistak.batterymonitor.settings

/* synthetic */ abstract class SettingsFragmentExternalSyntheticApiModelOutline3 {
}
