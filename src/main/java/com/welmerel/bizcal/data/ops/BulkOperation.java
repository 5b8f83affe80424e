/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.welmerel.bizcal.data.ops;

public class BulkOperation {
}
