package zensaren;

parcelable FileTimeInfo;
