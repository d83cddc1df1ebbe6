/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.cylalix.device;

class Holder {
}
