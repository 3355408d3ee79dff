SNNS pattern definition file V1.4
generated at Tue Mar 28 10:33:30 2000


No. of patterns     : 16
No. of input units  : 2
No. of output units : 1

# Validierungsmenge: Wert der Karte (int)(x+0.5) ^ (int)(y+0.5)

0.1 0.1
0
0.1 0.3
0
0.1 0.7
1
0.1 0.9
1
0.3 0.1
0
0.3 0.3
0
0.3 0.7
1
0.3 0.9
1
0.7 0.1
1
0.7 0.3
1
0.7 0.7
0
0.7 0.9
0
0.9 0.1
1
0.9 0.3
1
0.9 0.7
0
0.9 0.9
0
