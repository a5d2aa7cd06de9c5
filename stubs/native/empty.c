/*
 * Stand-in for the libraries an engine loads before its own and Java never calls: Manis, mtcvlite, mtimage and yuv
 * (before libmtbodycontour) and mtnn (before libmtrealtimesegment). build/native.sh builds it under each name.
 */
