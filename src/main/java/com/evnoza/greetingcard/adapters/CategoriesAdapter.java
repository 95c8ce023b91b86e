/*
 * Declares an empty class that has no fields or methods.
 */
package com.evnoza.greetingcard.adapters;

public class CategoriesAdapter  {
}
