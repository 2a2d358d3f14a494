# graph of one statistics file, filled in by the controller; columns as in the file's header
set terminal png size 1024,768
set output "output/#SERVER#.png"
set title "#SERVER#" noenhanced
set xlabel "time from experiment start (s)"
set ylabel "CPU usage (%)"
set y2label "load"
set y2tics
plot "output/#SERVER#.txt" using 1:8 with lines title "CPU usage", "" using 1:20 axes x1y2 with lines title "load 1m"
