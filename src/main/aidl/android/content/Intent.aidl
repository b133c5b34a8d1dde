// Declares the framework's Intent as a parcelable for aidl (the SDK's framework.aidl is not at hand).
package android.content;

parcelable Intent;
