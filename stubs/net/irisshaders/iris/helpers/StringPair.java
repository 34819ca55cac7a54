package net.irisshaders.iris.helpers;

/** Stand-in for Iris's key and value pair, as its shader defines use it. */
public record StringPair(String key, String value) {
}
