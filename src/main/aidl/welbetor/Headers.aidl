package welbetor;

parcelable Headers;
