// Stand-in for the User Messaging Platform's FormError: why a consent form failed (the stand-in never fails).
package com.google.android.ump;

public class FormError {
}
