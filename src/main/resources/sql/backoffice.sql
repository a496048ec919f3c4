-- Back-office order database: the orders of type 0 that System180.saveOrder stores.
-- The id names the uploaded files (<id>_1.pdf, <id>_1.sy8, <id>_1.jpg).
CREATE TABLE IF NOT EXISTS orders (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account_id INT NOT NULL,
  username VARCHAR(100),
  email VARCHAR(200),
  order_number VARCHAR(100),
  order_code VARCHAR(200),
  order_type INT NOT NULL,
  order_date DATETIME,
  quantity INT,
  object_name VARCHAR(200),
  net_value FLOAT,
  weight INT,
  size VARCHAR(100),
  comment TEXT,
  language VARCHAR(10),
  contact VARCHAR(200),
  flags INT,
  salesman VARCHAR(500),
  created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
