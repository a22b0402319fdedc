#!/usr/bin/perl
# Prints the pid of the process that runs this script: the daemon's JVM.
print getppid(), "\n";
