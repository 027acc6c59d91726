/*
 * Stand-in for the outside library edu.colorado.museum.greg, which is not
 * served by any registry: only the members this project calls.
 */
package edu.colorado.museum.greg.util;

/**
 * The library's shared constants; the project uses none of them.
 */
public interface Constants {
}
