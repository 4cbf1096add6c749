package tv.belsario.messages2;

/**
 * A command with no action of its own.
 */
public class NoopCommand extends BaseCommand {
}
