/*
 * Declares an empty public class with no fields or methods.
 */
package welnetra.testas.du.billing;

public class Billing {
}
