// Stands in for a Firebase components internal component (not served).
package component;

public class Component {
}
