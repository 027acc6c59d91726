#!/bin/sh
# Moves a point by a distance along a bearing with PROJ's geod (WGS84) and prints the point
# reached as "longitude latitude" in decimal degrees.
# usage: offset.sh LATITUDE LONGITUDE BEARING DISTANCE, e.g. 40d0m30sN 105d0m0sW 45d0m0s 1000.0
echo "$1 $2 $3 $4" | sed "s/m/'/g; s/s\([NSEW ]\)/\"\1/g" | geod +ellps=WGS84 -f %.8f | awk '{print $2, $1}'
