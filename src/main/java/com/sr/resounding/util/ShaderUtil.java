/*
 * Declares a utility class that has no members.
 */
package com.sr.resounding.util;

public class ShaderUtil 
{
}
