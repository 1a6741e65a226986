/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.sr.resounding.objects;

public class Sphere {
}
