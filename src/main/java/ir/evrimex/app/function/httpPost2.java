package ir.evrimex.app.function;

/**
 * The same form request as httpPost, under the name the login calls use.
 */
public class httpPost2 extends httpPost {
}
