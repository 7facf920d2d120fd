#!/bin/bash
# Starts CUPS and adds the ReceiptPDF queue (cups-pdf), the printer stand-in: each job printed to
# it lands as a PDF in the printing user's ~/PDF. Needs the Debian packages cups, cups-bsd and
# printer-driver-cups-pdf, and root.
set -e
pgrep -x cupsd >/dev/null || /usr/sbin/cupsd
for _ in $(seq 1 30); do
    lpstat -r 2>/dev/null | grep -q "is running" && break
    sleep 1
done
lpadmin -p ReceiptPDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_noopt.ppd
lpstat -p ReceiptPDF
