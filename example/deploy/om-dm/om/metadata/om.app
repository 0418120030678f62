<DeployAppMetadata><bos_devportal_bizapp><id>app1</id><number>om</number><name>Orders</name><bizcloud>cloud1</bizcloud><isv>isv1</isv></bos_devportal_bizapp></DeployAppMetadata>
