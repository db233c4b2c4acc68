#!/usr/bin/env bash
# PKI de pruebas (CA, firmante, certificado revocado y TSA), valida 20 anos; se ejecuta en esta carpeta.
set -e
cd "$(dirname "$0")"
rm -rf ca.db && mkdir ca.db && : > index.txt && echo 1000 > ca.db/serial
cat > ca.cnf <<CNF
[ca]
default_ca = CA_default
[CA_default]
dir = .
database = index.txt
new_certs_dir = ca.db
serial = ca.db/serial
crlnumber = ca.db/crlnumber
default_md = sha256
default_days = 7300
default_crl_days = 7300
policy = policy_any
unique_subject = no
[policy_any]
commonName = supplied
organizationName = optional
countryName = optional
[v3_ca]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
[v3_user]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, nonRepudiation
[v3_tsa]
basicConstraints = CA:false
keyUsage = critical, digitalSignature
extendedKeyUsage = critical, timeStamping
CNF
echo 1000 > ca.db/crlnumber
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 7300 -subj "/C=ES/O=Mirara/CN=Mirara Test CA" -config ca.cnf -extensions v3_ca
for n in signer revoked tsa; do
  ext=v3_user; [ $n = tsa ] && ext=v3_tsa
  openssl req -newkey rsa:2048 -nodes -keyout $n.key -out $n.csr -subj "/C=ES/O=Mirara/CN=Mirara Test $n"
  openssl ca -batch -config ca.cnf -cert ca.crt -keyfile ca.key -extensions $ext -in $n.csr -out $n.crt -notext
done
openssl ca -batch -config ca.cnf -cert ca.crt -keyfile ca.key -revoke revoked.crt
openssl ca -batch -config ca.cnf -cert ca.crt -keyfile ca.key -gencrl -out ca.crl.pem
openssl crl -in ca.crl.pem -outform DER -out ca.crl
for n in signer tsa; do
  openssl pkcs12 -export -in $n.crt -inkey $n.key -certfile ca.crt -name $n -passout pass:password -out $n.p12
done
rm -rf ca.db ca.cnf revoked.key *.csr ca.crl.pem index.txt.old index.txt.attr*
