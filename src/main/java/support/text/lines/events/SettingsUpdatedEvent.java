package support.text.lines.events;

/**
 * Posted on EventBus when one Dart side changed the settings, so that the other one synchronizes.
 */
public class SettingsUpdatedEvent {
}
