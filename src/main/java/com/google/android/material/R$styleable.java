/*
 * Holds two kinds of fixed data: named int constants with small literal values from 0 to 74, and
 * int arrays of large ID-like values that are filled once in the static initializer. In the
 * Android styleable convention, an array is passed to obtainStyledAttributes and an int constant
 * is a position in the returned TypedArray. So a constant counts within one array only, and the
 * order inside an array must stay as shown. Nothing else here holds state or runs logic. The class
 * works only as a lookup table for code that reads styled attributes.
 */
package com.google.android.material;

/**
 * Every member is static, so callers reach the values through the class name and nothing depends
 * on an instance. The class is final, so the table cannot be extended or overridden by a subclass.
 */
public final class R$styleable {
  /**
   * Each int field here is a compile-time constant because it is static, final and set from a
   * literal. The Java compiler copies such values into the bytecode of any class that reads them.
   * Changing a number here therefore has no effect on already compiled callers until they are
   * rebuilt.
   */
  public static final int A = 10;
  
  /**
   * The constants are declared in name order, not grouped by array. Values jump between
   * neighbours, as in A0 = 13 followed by A1 = 40, so a nearby line gives no hint about which
   * array a constant indexes.
   */
  public static final int A0 = 13;
  
  public static final int A1 = 40;
  
  public static final int A3 = 7;
  
  /**
   * Many constants share the value 0, as A4, D2, D4 and F1 do, and the same holds for other small
   * values. This is expected when each constant counts positions within its own array: position 0
   * of one array has nothing to do with position 0 of another.
   */
  public static final int A4 = 0;
  
  public static final int A5 = 5;
  
  public static final int A7 = 30;
  
  public static final int A8 = 4;
  
  public static final int B = 11;
  
  public static final int B0 = 14;
  
  public static final int B1 = 41;
  
  /**
   * A value such as 1 is meaningful only together with the array it is used on. Reading position 1
   * of the two-element array C4 yields its second value, 2130969846. The same position on the
   * one-element array o2 is outside that array.
   */
  public static final int B4 = 1;
  
  public static final int B5 = 6;
  
  public static final int B7 = 31;
  
  public static final int B8 = 5;
  
  public static final int C = 12;
  
  public static final int C0 = 15;
  
  public static final int C3 = 1;
  
  public static final int C5 = 7;
  
  public static final int C7 = 32;
  
  public static final int C8 = 6;
  
  public static final int D = 13;
  
  public static final int D0 = 16;
  
  public static final int D2 = 0;
  
  public static final int D3 = 2;
  
  /**
   * Duplicated values across different names, like D4 and D2 both being 0, are not a conflict.
   * Each name stays a separate compile-time constant, and changing one does not change the other.
   */
  public static final int D4 = 0;
  
  public static final int D5 = 8;
  
  public static final int D6 = 0;
  
  public static final int D7 = 33;
  
  public static final int D8 = 7;
  
  public static final int E = 14;
  
  public static final int E0 = 17;
  
  public static final int E2 = 1;
  
  public static final int E3 = 3;
  
  public static final int E4 = 1;
  
  public static final int E5 = 9;
  
  public static final int E6 = 1;
  
  public static final int E7 = 34;
  
  public static final int E8 = 8;
  
  public static final int F = 15;
  
  public static final int F0 = 18;
  
  public static final int F1 = 0;
  
  public static final int F2 = 2;
  
  public static final int F3 = 4;
  
  public static final int F5 = 10;
  
  public static final int F6 = 2;
  
  public static final int F7 = 35;
  
  public static final int G = 16;
  
  public static final int G0 = 19;
  
  public static final int G1 = 1;
  
  public static final int G2 = 3;
  
  public static final int G3 = 5;
  
  public static final int G4 = 0;
  
  /**
   * G5 = 11 sits among a run of neighbours that count upward by one (A5 = 5 through K5 = 15).
   * Other names with the same digit suffix break that pattern, so the runs should not be used to
   * predict a value.
   */
  public static final int G5 = 11;
  
  public static final int G6 = 3;
  
  public static final int G7 = 36;
  
  public static final int H = 17;
  
  public static final int H0 = 20;
  
  public static final int H2 = 4;
  
  public static final int H3 = 7;
  
  public static final int H4 = 1;
  
  public static final int H5 = 12;
  
  public static final int H6 = 4;
  
  public static final int H7 = 37;
  
  public static final int I = 18;
  
  public static final int I0 = 21;
  
  public static final int I1 = 0;
  
  public static final int I3 = 8;
  
  public static final int I5 = 13;
  
  public static final int I6 = 5;
  
  public static final int I7 = 38;
  
  public static final int J = 19;
  
  public static final int J0 = 22;
  
  public static final int J1 = 1;
  
  public static final int J3 = 9;
  
  public static final int J4 = 0;
  
  public static final int J5 = 14;
  
  public static final int J6 = 6;
  
  public static final int J7 = 39;
  
  /**
   * K = 20 belongs to the run of single capital letters A through R, which count from 10 up to 27.
   * U through Z restart at 0, so single-letter names share no common offset either.
   */
  public static final int K = 20;
  
  public static final int K0 = 24;
  
  public static final int K1 = 2;
  
  public static final int K2 = 0;
  
  public static final int K3 = 10;
  
  public static final int K4 = 1;
  
  public static final int K5 = 15;
  
  public static final int K6 = 7;
  
  public static final int K7 = 40;
  
  public static final int L = 21;
  
  public static final int L2 = 1;
  
  public static final int L4 = 2;
  
  public static final int L5 = 16;
  
  public static final int L6 = 8;
  
  public static final int L7 = 41;
  
  public static final int M = 22;
  
  public static final int M0 = 0;
  
  public static final int M2 = 2;
  
  public static final int M3 = 0;
  
  public static final int M4 = 3;
  
  public static final int M6 = 9;
  
  public static final int M7 = 42;
  
  public static final int N = 23;
  
  public static final int N2 = 3;
  
  public static final int N3 = 1;
  
  public static final int N4 = 4;
  
  public static final int N5 = 0;
  
  public static final int N7 = 43;
  
  public static final int O = 24;
  
  public static final int O0 = 0;
  
  public static final int O2 = 4;
  
  public static final int O3 = 2;
  
  public static final int O4 = 5;
  
  public static final int O5 = 3;
  
  public static final int O6 = 0;
  
  public static final int O7 = 44;
  
  public static final int P = 25;
  
  public static final int P0 = 1;
  
  public static final int P1 = 0;
  
  public static final int P2 = 5;
  
  public static final int P3 = 3;
  
  public static final int P4 = 6;
  
  public static final int P5 = 4;
  
  public static final int P7 = 45;
  
  public static final int Q = 26;
  
  public static final int Q0 = 3;
  
  public static final int Q1 = 2;
  
  public static final int Q2 = 6;
  
  public static final int Q3 = 4;
  
  public static final int Q5 = 7;
  
  public static final int Q6 = 0;
  
  public static final int Q7 = 46;
  
  public static final int R = 27;
  
  public static final int R0 = 4;
  
  public static final int R1 = 3;
  
  public static final int R3 = 5;
  
  public static final int R4 = 0;
  
  public static final int R5 = 8;
  
  public static final int R7 = 47;
  
  public static final int S0 = 5;
  
  public static final int S1 = 4;
  
  public static final int S2 = 0;
  
  public static final int S3 = 6;
  
  public static final int S4 = 1;
  
  public static final int S5 = 9;
  
  public static final int S7 = 48;
  
  public static final int T0 = 6;
  
  public static final int T1 = 5;
  
  public static final int T2 = 1;
  
  public static final int T3 = 7;
  
  public static final int T4 = 2;
  
  public static final int T5 = 10;
  
  public static final int T7 = 49;
  
  public static final int U = 0;
  
  public static final int U0 = 7;
  
  public static final int U1 = 6;
  
  public static final int U2 = 2;
  
  public static final int U3 = 8;
  
  public static final int U4 = 3;
  
  public static final int U5 = 11;
  
  public static final int U6 = 0;
  
  public static final int U7 = 50;
  
  public static final int V = 1;
  
  public static final int V0 = 8;
  
  public static final int V2 = 3;
  
  public static final int V3 = 9;
  
  public static final int V4 = 4;
  
  public static final int V5 = 16;
  
  public static final int V7 = 51;
  
  public static final int W = 2;
  
  public static final int W0 = 9;
  
  public static final int W1 = 0;
  
  public static final int W2 = 4;
  
  public static final int W5 = 17;
  
  public static final int W6 = 0;
  
  public static final int W7 = 52;
  
  public static final int X = 3;
  
  public static final int X0 = 10;
  
  public static final int X1 = 1;
  
  public static final int X2 = 5;
  
  public static final int X3 = 0;
  
  public static final int X4 = 0;
  
  /**
   * X5 = 24 follows W5 = 17. An index larger than the length of the array it is used on fails when
   * read, so an edit that shortens an array has to keep every constant used with that array within
   * its new length.
   */
  public static final int X5 = 24;
  
  public static final int X6 = 1;
  
  public static final int X7 = 53;
  
  public static final int Y = 4;
  
  public static final int Y0 = 11;
  
  public static final int Y2 = 6;
  
  public static final int Y3 = 1;
  
  public static final int Y4 = 1;
  
  public static final int Y5 = 27;
  
  public static final int Y6 = 2;
  
  public static final int Y7 = 54;
  
  public static final int Z = 5;
  
  public static final int Z0 = 12;
  
  public static final int Z1 = 0;
  
  public static final int Z2 = 7;
  
  public static final int Z3 = 2;
  
  public static final int Z4 = 2;
  
  public static final int Z6 = 3;
  
  public static final int Z7 = 55;
  
  public static final int a0 = 6;
  
  public static final int a1 = 13;
  
  public static final int a2 = 1;
  
  public static final int a3 = 8;
  
  public static final int a4 = 3;
  
  public static final int a6 = 0;
  
  public static final int a7 = 4;
  
  /**
   * From a8 = 56 upward, only the names ending in 8 here carry values above 55. Such large
   * positions fit only arrays with more than 56 entries, and among the arrays below that is only
   * V6, which has 75.
   */
  public static final int a8 = 56;
  
  public static final int b = 0;
  
  public static final int b0 = 7;
  
  public static final int b1 = 14;
  
  public static final int b2 = 2;
  
  public static final int b3 = 9;
  
  public static final int b4 = 4;
  
  public static final int b5 = 0;
  
  public static final int b6 = 1;
  
  public static final int b7 = 5;
  
  public static final int b8 = 57;
  
  public static final int c = 1;
  
  public static final int c0 = 8;
  
  public static final int c1 = 15;
  
  public static final int c2 = 3;
  
  public static final int c3 = 10;
  
  public static final int c4 = 5;
  
  public static final int c5 = 1;
  
  public static final int c6 = 2;
  
  public static final int c7 = 6;
  
  public static final int c8 = 58;
  
  public static final int d = 2;
  
  public static final int d0 = 9;
  
  public static final int d1 = 16;
  
  public static final int d2 = 4;
  
  public static final int d3 = 11;
  
  public static final int d4 = 6;
  
  public static final int d5 = 2;
  
  public static final int d6 = 3;
  
  public static final int d7 = 7;
  
  public static final int d8 = 59;
  
  public static final int e = 3;
  
  public static final int e0 = 10;
  
  public static final int e1 = 17;
  
  public static final int e2 = 5;
  
  public static final int e3 = 12;
  
  public static final int e4 = 7;
  
  public static final int e6 = 4;
  
  public static final int e7 = 8;
  
  public static final int e8 = 60;
  
  public static final int f = 4;
  
  public static final int f0 = 11;
  
  public static final int f1 = 18;
  
  public static final int f2 = 6;
  
  public static final int f3 = 13;
  
  public static final int f4 = 11;
  
  public static final int f5 = 0;
  
  public static final int f6 = 5;
  
  public static final int f7 = 9;
  
  public static final int f8 = 61;
  
  public static final int g = 5;
  
  public static final int g0 = 12;
  
  public static final int g1 = 19;
  
  public static final int g2 = 7;
  
  public static final int g3 = 14;
  
  public static final int g4 = 12;
  
  public static final int g5 = 1;
  
  public static final int g6 = 6;
  
  public static final int g7 = 10;
  
  public static final int g8 = 62;
  
  public static final int h = 6;
  
  public static final int h0 = 13;
  
  public static final int h1 = 20;
  
  public static final int h2 = 8;
  
  public static final int h3 = 15;
  
  public static final int h5 = 2;
  
  public static final int h6 = 7;
  
  public static final int h7 = 11;
  
  /**
   * h8 jumps from g8 = 62 straight to 65. No constant declared here equals 63 or 64, so those
   * positions in the largest array have no named index in this class.
   */
  public static final int h8 = 65;
  
  public static final int i = 7;
  
  public static final int i0 = 14;
  
  public static final int i1 = 21;
  
  public static final int i2 = 9;
  
  public static final int i3 = 16;
  
  public static final int i4 = 0;
  
  public static final int i5 = 3;
  
  public static final int i6 = 8;
  
  public static final int i7 = 12;
  
  public static final int i8 = 66;
  
  public static final int j = 8;
  
  public static final int j0 = 15;
  
  public static final int j1 = 22;
  
  public static final int j2 = 10;
  
  public static final int j3 = 17;
  
  public static final int j4 = 1;
  
  public static final int j5 = 4;
  
  public static final int j6 = 9;
  
  public static final int j7 = 13;
  
  public static final int j8 = 67;
  
  public static final int k0 = 16;
  
  public static final int k1 = 23;
  
  public static final int k2 = 11;
  
  public static final int k3 = 18;
  
  public static final int k4 = 2;
  
  public static final int k7 = 14;
  
  public static final int k8 = 68;
  
  public static final int l1 = 24;
  
  public static final int l2 = 12;
  
  public static final int l3 = 19;
  
  public static final int l4 = 3;
  
  public static final int l6 = 0;
  
  public static final int l7 = 15;
  
  public static final int l8 = 69;
  
  public static final int m = 0;
  
  public static final int m1 = 25;
  
  public static final int m2 = 15;
  
  public static final int m3 = 21;
  
  public static final int m4 = 4;
  
  public static final int m6 = 1;
  
  public static final int m7 = 16;
  
  public static final int m8 = 70;
  
  public static final int n = 1;
  
  public static final int n0 = 0;
  
  public static final int n1 = 26;
  
  public static final int n2 = 16;
  
  public static final int n3 = 22;
  
  public static final int n4 = 6;
  
  public static final int n6 = 2;
  
  public static final int n7 = 17;
  
  public static final int n8 = 71;
  
  public static final int o = 2;
  
  public static final int o0 = 1;
  
  public static final int o1 = 27;
  
  public static final int o3 = 23;
  
  public static final int o4 = 7;
  
  public static final int o6 = 3;
  
  public static final int o7 = 18;
  
  public static final int o8 = 72;
  
  public static final int p0 = 2;
  
  public static final int p1 = 28;
  
  public static final int p2 = 0;
  
  public static final int p4 = 8;
  
  public static final int p5 = 0;
  
  public static final int p6 = 4;
  
  public static final int p7 = 19;
  
  public static final int p8 = 73;
  
  public static final int q = 0;
  
  public static final int q0 = 3;
  
  public static final int q1 = 29;
  
  public static final int q3 = 0;
  
  public static final int q4 = 9;
  
  public static final int q6 = 5;
  
  public static final int q7 = 20;
  
  /**
   * q8 = 74 is the largest value among the constants. It is a valid position only in an array of
   * at least 75 entries, and V6, with exactly 75 entries at positions 0 to 74, is the only array
   * here that long.
   */
  public static final int q8 = 74;
  
  public static final int r = 1;
  
  public static final int r0 = 4;
  
  public static final int r1 = 30;
  
  public static final int r3 = 1;
  
  public static final int r4 = 10;
  
  public static final int r6 = 6;
  
  public static final int r7 = 21;
  
  public static final int s = 2;
  
  public static final int s0 = 5;
  
  public static final int s1 = 31;
  
  public static final int s3 = 2;
  
  public static final int s6 = 9;
  
  public static final int s7 = 22;
  
  /**
   * s8, t8 and u8 restart at 0, 1 and 2 right after the high values of the names ending in 8. This
   * shows again that the digit in a name does not group constants by array or by size.
   */
  public static final int s8 = 0;
  
  public static final int t = 3;
  
  public static final int t0 = 6;
  
  public static final int t1 = 32;
  
  public static final int t2 = 0;
  
  public static final int t3 = 3;
  
  public static final int t5 = 0;
  
  public static final int t6 = 10;
  
  public static final int t7 = 23;
  
  public static final int t8 = 1;
  
  public static final int u = 4;
  
  public static final int u0 = 7;
  
  public static final int u1 = 33;
  
  public static final int u2 = 1;
  
  public static final int u3 = 4;
  
  public static final int u4 = 0;
  
  public static final int u7 = 24;
  
  public static final int u8 = 2;
  
  public static final int v = 5;
  
  public static final int v0 = 8;
  
  public static final int v1 = 34;
  
  public static final int v2 = 2;
  
  public static final int v3 = 5;
  
  public static final int v4 = 1;
  
  public static final int v5 = 0;
  
  public static final int v6 = 2;
  
  public static final int v7 = 25;
  
  public static final int w = 6;
  
  public static final int w0 = 9;
  
  public static final int w1 = 35;
  
  public static final int w4 = 2;
  
  public static final int w5 = 1;
  
  public static final int w6 = 3;
  
  public static final int w7 = 26;
  
  public static final int w8 = 0;
  
  public static final int x = 7;
  
  public static final int x0 = 10;
  
  public static final int x1 = 36;
  
  public static final int x2 = 4;
  
  public static final int x3 = 0;
  
  public static final int x4 = 3;
  
  public static final int x5 = 2;
  
  public static final int x6 = 4;
  
  public static final int x7 = 27;
  
  public static final int x8 = 1;
  
  public static final int y = 8;
  
  public static final int y0 = 11;
  
  public static final int y1 = 37;
  
  public static final int y2 = 5;
  
  public static final int y3 = 2;
  
  public static final int y4 = 4;
  
  public static final int y5 = 3;
  
  public static final int y6 = 5;
  
  public static final int y7 = 28;
  
  public static final int y8 = 2;
  
  public static final int z = 9;
  
  public static final int z0 = 12;
  
  public static final int z1 = 39;
  
  public static final int z2 = 6;
  
  public static final int z3 = 4;
  
  public static final int z5 = 4;
  
  public static final int z6 = 6;
  
  public static final int z7 = 29;
  
  public static final int z8 = 3;
  
  /**
   * The array fields are blank finals. Java's definite-assignment rules force the static block to
   * assign each one exactly once, so dropping or repeating an assignment there is a compile error.
   * Unlike the int constants, these are read at run time, not copied into callers.
   */
  public static final int[] a;
  
  public static final int[] k;
  
  public static final int[] l;
  
  public static final int[] p;
  
  public static final int[] S;
  
  public static final int[] T;
  
  public static final int[] l0;
  
  public static final int[] m0;
  
  public static final int[] L0;
  
  public static final int[] N0;
  
  public static final int[] C1;
  
  public static final int[] D1;
  
  public static final int[] E1;
  
  public static final int[] H1;
  
  public static final int[] L1;
  
  public static final int[] M1;
  
  public static final int[] N1;
  
  public static final int[] O1;
  
  public static final int[] V1;
  
  /**
   * Y1 is filled with 17 values, so it accepts positions 0 through 16. The same value can sit at
   * different positions in different arrays, so a constant written for one array cannot be reused
   * on another.
   */
  public static final int[] Y1;
  
  public static final int[] o2;
  
  public static final int[] q2;
  
  public static final int[] r2;
  
  public static final int[] s2;
  
  public static final int[] w2;
  
  public static final int[] A2;
  
  public static final int[] B2;
  
  public static final int[] C2;
  
  public static final int[] I2;
  
  public static final int[] J2;
  
  public static final int[] R2;
  
  public static final int[] p3;
  
  public static final int[] w3;
  
  public static final int[] B3;
  
  public static final int[] L3;
  
  public static final int[] W3;
  
  public static final int[] h4;
  
  public static final int[] s4;
  
  public static final int[] t4;
  
  public static final int[] z4;
  
  public static final int[] C4;
  
  public static final int[] F4;
  
  public static final int[] I4;
  
  public static final int[] Q4;
  
  public static final int[] W4;
  
  public static final int[] a5;
  
  public static final int[] e5;
  
  public static final int[] k5;
  
  public static final int[] l5;
  
  public static final int[] m5;
  
  public static final int[] n5;
  
  public static final int[] o5;
  
  public static final int[] q5;
  
  public static final int[] r5;
  
  public static final int[] s5;
  
  public static final int[] u5;
  
  public static final int[] M5;
  
  public static final int[] Z5;
  
  public static final int[] k6;
  
  public static final int[] u6;
  
  public static final int[] A6;
  
  public static final int[] B6;
  
  public static final int[] C6;
  
  public static final int[] N6;
  
  public static final int[] P6;
  
  public static final int[] R6;
  
  public static final int[] S6;
  
  public static final int[] T6;
  
  public static final int[] V6;
  
  public static final int[] r8;
  
  public static final int[] v8;
  
  static {
    // The static block runs once, when the class is first initialized. Under the JLS, reading only
    // the int constants does not trigger it, because they are inlined. Touching any array field
    // does trigger it. In every array shown, the values are strictly ascending with no repeats
    // within the array, and reordering them would shift every position after the change.
    a = new int[] { 16842964, 16843919, 16844096, 2130969117, 2130969153, 2130969478, 2130969479, 2130969480,
        2130969978 };
    // k has 4 entries, so only indices 0 through 3 are valid for it.
    k = new int[] { 2130969969, 2130969970, 2130969974, 2130969975 };
    // l has 3 entries, at positions 0, 1 and 2.
    l = new int[] { 2130969473, 2130969474, 2130969475 };
    // p has 28 entries, so indices 0 through 27 are valid. Inserting a value in the middle would
    // move every later value up by one, and every constant that pointed past the insertion point
    // would then read the wrong value.
    p = new int[] { 2130968662, 2130968675, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690,
        2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699,
        2130968700, 2130968701, 2130968702, 2130969299, 2130969300, 2130969392, 2130969570, 2130969575,
        2130969689, 2130969691, 2130970244, 2130970245 };
    // S has 16 entries, at positions 0 through 15.
    S = new int[] { 16843065, 2130969282, 2130969327, 2130969330, 2130969335, 2130969594, 2130969860, 2130969862,
        2130970201, 2130970204, 2130970221, 2130970255, 2130970261, 2130970263, 2130970264, 2130970265 };
    // T has 17 entries, so it accepts positions 0 through 16.
    T = new int[] { 2130968628, 2130968683, 2130969117, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191,
        2130969192, 2130969193, 2130969286, 2130969589, 2130969680, 2130969705, 2130969707, 2130969708,
        2130969795 };
    // l0 shows how one value gets a different position per array. The value 2130969835 is at
    // position 3 here (after 16843072, 2130968950 and 2130969352) but at position 0 in C4. Two
    // separate constants are needed for the same value.
    l0 = new int[] { 16843072, 2130968950, 2130969352, 2130969835, 2130969846 };
    // m0 has 25 entries. Its first five values match the first five of u6 in the same order, so
    // positions 0 through 4 hold the same values in both arrays. From position 5 on, they differ.
    m0 = new int[] { 16843039, 16843040, 16843840, 2130968683, 2130968713, 2130968714, 2130968715, 2130968716,
        2130968717, 2130968718, 2130968720, 2130968721, 2130968722, 2130968723, 2130969270, 2130969508,
        2130969509, 2130969510, 2130969705, 2130969707, 2130969708, 2130969712, 2130969835, 2130969846,
        2130969859 };
    // L0 has 11 entries, so positions 0 through 10 are valid.
    L0 = new int[] { 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801,
        2130968802, 2130968803, 2130968804 };
    // N0 has 42 entries, at positions 0 through 41. Constants with larger values, such as 55 or
    // 74, would be out of range for it.
    N0 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968816, 2130968817,
        2130968821, 2130968822, 2130968825, 2130968826, 2130968827, 2130968829, 2130968830, 2130968831,
        2130968832, 2130968833, 2130968834, 2130968835, 2130968840, 2130968841, 2130968842, 2130968844,
        2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866, 2130969139,
        2130969283, 2130969303, 2130969309, 2130969803, 2130969835, 2130969846, 2130969868, 2130970117,
        2130970132 };
    // C1 has 7 entries, and D1, on the next line, has 5.
    C1 = new int[] { 2130968815, 2130968836, 2130968837, 2130968838, 2130969831, 2130969906, 2130969908 };
    D1 = new int[] { 2130969326, 2130969329, 2130969331, 2130969333, 2130969334 };
    E1 = new int[] { 2130968856, 2130968859 };
    H1 = new int[] { 2130968857, 2130969542, 2130969832 };
    // L1 holds 33 values, so positions run from 0 to 32.
    L1 = new int[] { 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968991, 2130969164,
        2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172,
        2130969173, 2130969174, 2130969186, 2130969257, 2130969574, 2130969810, 2130969812, 2130969979,
        2130969990, 2130969992, 2130970168, 2130970170, 2130970171, 2130970178, 2130970179, 2130970182,
        2130970187 };
    M1 = new int[] { 2130969403, 2130969404 };
    // N1 has 3 entries. Its first value, 2130968683, also appears in many other arrays, where it
    // sits at position 0, 1, 3, 4 or later depending on what precedes it.
    N1 = new int[] { 2130968683, 2130969705, 2130969712 };
    // O1 has 7 entries, and its second value, 2130969117, is shared with several larger arrays at
    // other positions.
    O1 = new int[] { 2130968871, 2130969117, 2130969176, 2130969177, 2130969283, 2130969868, 2130969882 };
    V1 = new int[] { 2130968711, 2130968712 };
    Y1 = new int[] { 16842766, 2130968683, 2130968684, 2130968745, 2130969117, 2130969139, 2130969194, 2130969195,
        2130969283, 2130969301, 2130969572, 2130969760, 2130969803, 2130969835, 2130969846, 2130969868,
        2130970237 };
    // o2 holds one value, which is also the first value of V1. Position 0 therefore reads the same
    // value from both arrays, but position 1 exists only in V1.
    o2 = new int[] { 2130968711 };
    // q2 begins with 2130968683 and then 2130969506, 2130969508, 2130969509 and 2130969510. w2
    // starts directly with 2130969506, so that value is at position 1 here and at position 0 in
    // w2.
    q2 = new int[] { 2130968683, 2130969506, 2130969508, 2130969509, 2130969510 };
    r2 = new int[] { 2130969296, 2130969483 };
    s2 = new int[] { 16843017, 16843264, 2130969259 };
    // w2 has 9 entries, at positions 0 through 8.
    w2 = new int[] { 2130969506, 2130969508, 2130969509, 2130969510, 2130969705, 2130969707, 2130969708, 2130969710,
        2130969712 };
    A2 = new int[] { 2130969325, 2130969332, 2130970217, 2130970219, 2130970220 };
    B2 = new int[] { 2130968958, 2130968959, 2130968974, 2130969330, 2130969334 };
    C2 = new int[] { 2130968676, 2130968677, 2130968678, 2130968679, 2130968683 };
    I2 = new int[] { 2130969511, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516 };
    J2 = new int[] { 16843296, 16843916, 2130969107, 2130969901, 2130969902, 2130969903, 2130969904 };
    // R2 has 24 entries. Its first seven values are below the later ones, and the whole array
    // rises steadily, so positions 0 to 23 map to values in increasing order.
    R2 = new int[] { 16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968683, 2130968684,
        2130969003, 2130969117, 2130969302, 2130969304, 2130969306, 2130969307, 2130969310, 2130969311,
        2130969699, 2130969803, 2130969835, 2130969846, 2130969981, 2130969982, 2130970186 };
    // p3 and w3 share their first two values and a few later ones. w3 inserts 2130968814 at
    // position 2, so from there on, shared values sit at different positions in the two arrays.
    p3 = new int[] { 16842766, 16843027, 2130968779, 2130969340, 2130969835, 2130969846 };
    w3 = new int[] { 16842766, 16843027, 2130968814, 2130969340, 2130969831, 2130969835, 2130969846, 2130969908 };
    // B3 has 11 entries, at positions 0 through 10.
    B3 = new int[] { 16843277, 2130968683, 2130969032, 2130969033, 2130969034, 2130969035, 2130969687, 2130969773,
        2130970278, 2130970279, 2130970280 };
    // L3 holds 10 values; its first four, 16843191 through 16843194, also appear as consecutive
    // positions 2 through 5 of R2.
    L3 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969349, 2130969363, 2130969364, 2130969371,
        2130969372, 2130969377 };
    // W3 has 13 entries, so it accepts indices 0 through 12.
    W3 = new int[] { 16843237, 2130968789, 2130968816, 2130968818, 2130968819, 2130968820, 2130968821, 2130969803,
        2130969835, 2130969846, 2130969971, 2130969981, 2130969982 };
    // h4 has 11 entries. It contains both values of z4, at positions 5 and 10 here but at
    // positions 0 and 1 in z4.
    h4 = new int[] { 16843015, 2130968771, 2130968773, 2130968775, 2130968776, 2130968782, 2130968805, 2130968823,
        2130969142, 2130969149, 2130970239 };
    s4 = new int[] { 2130969972, 2130969973 };
    t4 = new int[] { 2130969072, 2130969077, 2130969078, 2130969080, 2130969394 };
    // z4 is a two-value subset of h4, and its second value is also the only value of P6. Position
    // 1 here and position 0 in P6 therefore read the same value.
    z4 = new int[] { 2130968782, 2130970239 };
    // C4 holds the pair 2130969835 and 2130969846, which also appears side by side near the end of
    // many other arrays here.
    C4 = new int[] { 2130969835, 2130969846 };
    F4 = new int[] { 2130969031, 2130969980 };
    I4 = new int[] { 2130970142, 2130970143, 2130970144, 2130970145, 2130970206, 2130970207, 2130970208 };
    // Q4 and W4 end with the same two values, 16844159 and 2130969482. These are at positions 2
    // and 3 here, but at positions 1 and 2 in W4.
    Q4 = new int[] { 16843958, 16844144, 16844159, 2130969255, 2130969482 };
    W4 = new int[] { 16842804, 16844159, 2130969482 };
    a5 = new int[] { 2130968683, 2130968858, 2130969383 };
    e5 = new int[] { 2130969503, 2130969505, 2130969680, 2130969991, 2130970169 };
    // k5 has 12 entries; its last value, 2130969835, is at position 11.
    k5 = new int[] { 16843093, 16843097, 16843173, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158,
        2130969161, 2130969175, 2130969507, 2130969835 };
    // l5 holds 24 values, at positions 0 through 23.
    l5 = new int[] { 2130968614, 2130968683, 2130969117, 2130969297, 2130969298, 2130969305, 2130969347, 2130969348,
        2130969350, 2130969353, 2130969355, 2130969356, 2130969360, 2130969361, 2130969362, 2130969374,
        2130969375, 2130969376, 2130969377, 2130969387, 2130969388, 2130969391, 2130969585, 2130969588 };
    // m5 has 18 entries, so indices up to 17 are valid.
    m5 = new int[] { 2130968870, 2130968983, 2130969153, 2130969160, 2130969162, 2130969163, 2130969275, 2130969276,
        2130969358, 2130969370, 2130969590, 2130969705, 2130969710, 2130969712, 2130969813, 2130969835,
        2130969846, 2130969988 };
    // n5 has 38 entries, at positions 0 through 37.
    n5 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968748, 2130969077, 2130969078, 2130969105,
        2130969117, 2130969136, 2130969275, 2130969348, 2130969351, 2130969354, 2130969355, 2130969356,
        2130969357, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368,
        2130969369, 2130969373, 2130969375, 2130969377, 2130969378, 2130969588, 2130969835, 2130969846,
        2130969967, 2130969984, 2130969985, 2130969986, 2130969987, 2130970195 };
    // o5 holds a single value that is also at position 1 of H1. Only index 0 is valid here.
    o5 = new int[] { 2130969542 };
    q5 = new int[] { 2130969595, 2130970243 };
    r5 = new int[] { 2130969341 };
    s5 = new int[] { 2130968719 };
    // u5 has 17 entries, so indices 0 through 16 are valid.
    u5 = new int[] { 16842804, 16843039, 16843087, 16843088, 2130968683, 2130969045, 2130969047, 2130969117,
        2130969258, 2130969284, 2130969478, 2130969479, 2130969680, 2130969981, 2130969982, 2130970113,
        2130970167 };
    // M5 has 29 entries, with the seven smaller values first, so the largest valid index for it is
    // 28.
    M5 = new int[] { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968647, 2130968648,
        2130968665, 2130968673, 2130968683, 2130968860, 2130968949, 2130969046, 2130969271, 2130969275,
        2130969284, 2130969314, 2130969395, 2130969769, 2130969770, 2130969819, 2130969820, 2130969821,
        2130969989, 2130970001, 2130970238, 2130970252 };
    // Z5 has 10 values, all from one close run, at positions 0 through 9.
    Z5 = new int[] { 2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969004, 2130969005, 2130969006,
        2130969007, 2130969008 };
    // k6 has 11 entries, and its last four match the last four of W3.
    k6 = new int[] { 2130968984, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130969835,
        2130969846, 2130969981, 2130969982 };
    u6 = new int[] { 16843039, 16843040, 16843840, 2130968683, 2130968713, 2130968996, 2130969835, 2130969846 };
    // A6 has 41 entries, at positions 0 through 40, which makes it the third longest array after
    // V6 and N0.
    A6 = new int[] { 16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130968806, 2130969273, 2130969274,
        2130969386, 2130969389, 2130969596, 2130970139, 2130970140, 2130970141, 2130970146, 2130970147,
        2130970148, 2130970152, 2130970153, 2130970154, 2130970155, 2130970156, 2130970160, 2130970161,
        2130970162, 2130970163, 2130970201, 2130970202, 2130970203, 2130970205, 2130970209, 2130970210,
        2130970211, 2130970212, 2130970213, 2130970214, 2130970215, 2130970216, 2130970218, 2130970220 };
    B6 = new int[] { 2130969917, 2130969918, 2130969919 };
    // C6 has 10 entries, at positions 0 through 9.
    C6 = new int[] { 16843039, 2130968612, 2130968652, 2130968680, 2130968683, 2130968684, 2130969117, 2130969568,
        2130969835, 2130969846 };
    N6 = new int[] { 2130970267 };
    P6 = new int[] { 2130970239 };
    R6 = new int[] { 16842754, 16842994, 16843087 };
    // S6 holds 27 values, so indices 0 through 26 are valid.
    S6 = new int[] { 2130970015, 2130970017, 2130970019, 2130970020, 2130970021, 2130970022, 2130970023, 2130970024,
        2130970025, 2130970026, 2130970027, 2130970028, 2130970031, 2130970032, 2130970033, 2130970034,
        2130970035, 2130970036, 2130970037, 2130970038, 2130970039, 2130970040, 2130970044, 2130970045,
        2130970047, 2130970049, 2130970050 };
    T6 = new int[] { 2130970122 };
    // V6 has 75 entries, the most of any array here: 9 on the first row, then 8 on each of the
    // next 8 rows, then 2, giving 9 + 64 + 2 = 75. Its positions 0 to 74 are the only ones that
    // cover the largest constant, 74.
    V6 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968753, 2130968754,
        2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762,
        2130968763, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969018,
        2130969019, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, 2130969134,
        2130969135, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969150,
        2130969151, 2130969159, 2130969278, 2130969279, 2130969280, 2130969281, 2130969289, 2130969290,
        2130969291, 2130969292, 2130969293, 2130969716, 2130969717, 2130969718, 2130969719, 2130969720,
        2130969732, 2130969733, 2130969734, 2130969756, 2130969757, 2130969758, 2130969835, 2130969846,
        2130969960, 2130969961, 2130969962, 2130969963, 2130969964, 2130969965, 2130969966, 2130969998,
        2130969999, 2130970000 };
    // r8 has 3 entries, and its first value, 16842804, is also the first value of N0, W4, u5, M5
    // and v8.
    r8 = new int[] { 16842804, 2130969137, 2130969138 };
    // v8, with 9 entries, is the last array assigned. Once the static block finishes, every array
    // field holds a non-null array, and code that reads them during class initialization sees them
    // only in the order assigned above.
    v8 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968683, 2130969867 };
  }
}
