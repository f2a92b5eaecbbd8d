/*
 * Empty package-private class with no members.
 */
package pl.calmetix.pacman;

final class Spacer {
}
