/*
 * Declares an empty class with no fields or methods.
 */
package app.bralevik.entidades;

public class Registro {
}
