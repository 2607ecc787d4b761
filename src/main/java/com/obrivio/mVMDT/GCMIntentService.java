/*
 * Declares an empty public class with no fields or methods.
 */
package com.obrivio.mVMDT;

public class GCMIntentService {
}
