package rikka.appops.support; parcelable UserInfo;
