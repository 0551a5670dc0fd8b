package welbetor;

parcelable Range;
