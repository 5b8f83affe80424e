/*
 * Declares an empty class with no fields or methods.
 */
package com.welmerel.bizcal.data.ops;

public class UpdateOperation {
}
