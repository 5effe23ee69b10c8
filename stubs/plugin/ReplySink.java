// Stand-in for a Flutter message channel's reply to the message it answers.
package plugin;

public interface ReplySink {
    void send(Object reply);
}
