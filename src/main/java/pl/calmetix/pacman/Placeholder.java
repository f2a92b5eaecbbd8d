/*
 * Declares an empty package-private final class with no members.
 */
package pl.calmetix.pacman;

final class Placeholder {
}
