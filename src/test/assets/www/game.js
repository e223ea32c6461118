var offline = true;
