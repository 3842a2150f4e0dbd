/*
 * Declares an empty public class with no fields or methods.
 */
package ellelio;

public class OldStuff {

}
