#!/usr/bin/perl
# Stand-in for collectfiles.pl, the product's script that gathers the extra files of a collection
# (CRS, OS, CHM and storage-cell data) and is not in this repo. setup.sh installs it as
# <base dir>/bin/collectfiles.pl. ZipForDates runs it with -hostname, -repository <dir>,
# -tfahome, -TZ, -starttime/-endtime and optional -crshome, -database, -chmos, -sundiag,
# -odastorage; it writes <hostname>_extra_files.txt into the repository directory: the window it
# was asked for and the output of the OS commands this machine has (uname, uptime, df, free).
# The cluster and cell tools that the real script asks are not here.
use strict;
use warnings;

my %opt;
while (my $arg = shift @ARGV) {
    next unless $arg =~ /^-(\w+)$/;
    my $name = $1;
    $opt{$name} = (@ARGV && $ARGV[0] !~ /^-[a-z]/) ? shift @ARGV : 1;
}
my $dir = $opt{repository} or die "usage: collectfiles.pl -hostname <host> -repository <dir> ...\n";
my $host = $opt{hostname} || 'localhost';
mkdir $dir unless -d $dir;
open(my $out, '>', "$dir/${host}_extra_files.txt") or die "cannot write $dir: $!\n";
print $out "Host: $host\n";
for my $k (qw(starttime endtime starttimeforcellmetrics endtimeforcellmetrics TZ crshome database)) {
    next unless defined $opt{$k};
    (my $v = $opt{$k}) =~ s/^"|"$//g;
    print $out "$k: $v\n";
}
for my $cmd ('uname -a', 'uptime', 'df -h', 'free -m') {
    print $out "\n\$ $cmd\n", `$cmd 2>&1`;
}
close($out);
exit 0;
