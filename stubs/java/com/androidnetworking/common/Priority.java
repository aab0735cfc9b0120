// Stand-in for Fast Android Networking's Priority (no served artifact): the constant the app names.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
