package rikka.appops.support; parcelable AppOpsManager.PackageOps;
