// Stand-in for the Paper server; not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

/**
 * A command sender that keeps the messages it receives and prints each as "[name] text"; as it
 * is, the console.
 */
public class StandInSender implements CommandSender {
    private final String name;
    private final Consumer<String> echo;
    private final List<Component> messages = new ArrayList<>();

    public StandInSender(String name, Consumer<String> echo) {
        this.name = name;
        this.echo = echo;
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        echo.accept("[" + name + "] " + plain(message));
    }

    public List<Component> messages() {
        return messages;
    }

    /**
     * The messages received, as plain text.
     */
    public List<String> texts() {
        return messages.stream().map(StandInSender::plain).toList();
    }
}
